package com._1c.packaging.inventory;

import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;

import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Мутабельный объект, содержащий метаинформацию инвентаря.
 */
@NotThreadSafe
public interface IMutableInventoryMeta {

	/**
	 * Регистрирует локаль.
	 *
	 * @param locale код локали (в формате BCP 47, примеры
	 * локалей: ru_RU, eng_US)
	 */
	public void registerLocale(String locale);

	/**
	 * Устанавливает путь к каталогу продуктов.
	 *
	 * @param path путь к каталогу продуктов
	 */
	public void setProductsHome(Path path);

	/**
	 * Устанавливает дистрибутив (в мутабельном виде) с заданным идентификатором и версией
	 * и возвращает соответствующий ему мутабельный объект в виде {@link IMutableDistro };
	 * если такой дистрибутив уже был установлен ранее, то возвращается его определение,
	 * без каких-либо изменений (все данные, ранее добавленные об этом дистрибутиве не
	 * должны быть изменены).
	 *
	 * @param key идентификатор и версия устанавливаемого дистрибутива
	 *
	 * @return описание заданного дистрибутива
	 */
	@Nonnull
	public IMutableDistro installDistroIfAbsent(DistroKey key);

	/**
	 * Возвращает мутабельное представление дистрибутива, ранее установленного с
	 * заданными версией и идентификатором, в виде объекта {@link IMutableDistro };
	 * если дистрибутив с таким идентификатором и версией не был ранее установлен -
	 * возвращается {@code Optional.empty()}.
	 *
	 * @param key идентификатор и версия дистрибутива, мутабельное представление
	 * которого необходимо получить
	 *
	 * @return мутабельное представление дистрибутива с заданными идентификатором и версией
	 * или {@code Optional.empty()}, если такой дистрибутив не был ранее установлен
	 */
	@Nonnull
	public Optional<IMutableDistro> getMutableDistro(DistroKey key);

	/**
	 * Удаляет дистрибутив с заданными идентификатором и версией, если таковой был ранее
	 * установлен; если дистрибутив с таким идентификатором и версией не был ранее
	 * установлен, то ничего не происходит.
	 *
	 * @param key идентификатор и версия дистрибутива, который должен быть удалён
	 */
	public void uninstallDistroIfPresent(DistroKey key);

	/**
	 * Возвращает представление о метаинформации инвентаря, к которой применяется данный
	 * мутабельный объект.
	 *
	 * @return представление о метаинформации инвентаря
	 */
	@Nonnull
	public IInventoryMeta view();

	/**
	 * Возвращает мутабельное представление компоненты установщика, если
	 * таковая была ранее установлена; если не была - то возвращается {@code Optional.empty()}.
	 *
	 * @return мутабельное представление компоненты установщика или {@code Optional.empty()}, если компонента
	 * установщика не была ранее установлена
	 */
	@Nonnull
	public Optional<IMutableInstallerComponent> getMutableInstallerComponent();

	/**
	 * Устанавливает заданную версию компоненты установщика, или возвращает её мутабельное
	 * представление, если таковая была ранее установлена.
	 *
	 * @param version версия устанавливаемого инсталляционного компонента
	 *
	 * @param os система, для которой устанавливается инсталляционный компонент
	 *
	 * @param arch архитектура, для которой устанавливается инсталляционный компонент
	 *
	 * @return мутабельное представление инсталляционного компонента
	 */
	@Nonnull
	public IMutableInstallerComponent installInstallerComponentIfAbsent(SemanticVersion version,
			OsType os, Architecture arch);

	/**
	 * Удаляет инсталляционный компонент, если таковой был ранее установлен; если ранее не был установлен -
	 * то ничего не происходит.
	 */
	public void uninstallInstallerComponentIfPresent();

	/**
	 * Проверяет возможность установки заданного инсталляционного компонента.
	 *
	 * @param version версия компоненты установщика, возможность установки которого проверяется
	 *
	 * @param os система, для которой устанавливается инсталляционный компонент
	 *
	 * @param arch архитектура, для которой устанавливается инсталляционный компонент
	 *
	 * @return результат проверки
	 */
	@Nonnull
	public IInstallerComponentInstallationValidationResult canInstallInstallerComponent(
			SemanticVersion version, OsType os, Architecture arch);

}

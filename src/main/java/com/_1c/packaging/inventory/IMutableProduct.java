package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.inventory.internal.ProductRequiredAttributes;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;

import java.time.ZonedDateTime;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Мутабельный объект, содержащий информацию об установленном продукте.
 * Для изменения установленного продукта необходимо получить мутабельное
 * представление необходимого продукта.
 */
@NotThreadSafe
public interface IMutableProduct extends
		ILocalizable,
		IMutableInstalledFilesContainer,
		IMutableShortcutsContainer {

	/**
	 * Устанавливает модуль продукта и возвращает соответствующий ему мутабельный объект в виде
	 * {@link IMutableComponent }; если такой объект уже был установлен ранее, то возвращается
	 * его определение, без каких-либо изменений (все данные, ранее добавленные об этом объекте
	 * не должны быть изменены).
	 *
	 * @param key идентификатор устанавливаемого модуля продукта
	 *
	 * @param attributes обязательные атрибуты устанавливаемого модуля
	 *
	 * @return описание заданного модуля продукта
	 */
	@Nonnull
	public IMutableComponent installComponentIfAbsent(ComponentKey key,
			IMutableComponent.IRequiredAttributes attributes);

	/**
	 * Возвращает мутабельное представление модуля продукта, ранее установленного с
	 * заданным идентификатором, в виде объекта {@link IMutableComponent }; если
	 * такой объект с данным идентификатором не был ранее установлен - возвращается
	 * {@code Optional.empty()}.
	 *
	 * @param key идентификатор модуля продукта, мутабельное представление которого
	 * необходимо получить
	 *
	 * @return мутабельное представление модуля продукта с заданным идентификатором
	 * или {@code Optional.empty()}, если такой модуль не был ранее установлен
	 */
	@Nonnull
	public Optional<IMutableComponent> getMutableComponent(ComponentKey key);

	/**
	 * Удаляет модуль продукта с заданным идентификатором, если таковой был
	 * ранее установлен; если ранее не был установлен - то ничего не происходит.
	 *
	 * @param key идентификатор модуля, который должен быть удалён
	 */
	public void uninstallComponentIfPresent(ComponentKey key);

	/**
	 * Проверяет, можно ли установить в продукт такой компонент.
	 *
	 * @param key идентификатор и версия модуля продукта, возможность добавления которого
	 * проверяется
	 *
	 * @param attributes обязательные атрибуты устанавливаемого модуля (с информацией об установке)
	 *
	 * @return объект, имеющий информацию о возможности установки заданного модуля
	 */
	@Nonnull
	public IComponentInstallationValidationResult canInstallComponent(ComponentKey key,
			IMutableComponent.IRequiredAttributes attributes);


	/**
	 * Задаёт путь к логотипу продукта.
	 *
	 * @param logoImagePath путь к логотипу продукта
	 */
	public void setLogoImagePath(@Nullable String logoImagePath);

	/**
	 * Возвращает представление о создаваемом продукте.
	 *
	 * @return представление о создаваемом продукте
	 */
	@Nonnull
	public IProduct view();

	/**
	 * Создаёт билдер атрибутов, необходимых для построения продукта.
	 * В билдере необходимо установить некоторые поля.
	 *
	 * @return билдер атрибутов, необходимых для построения продукта
	 * @see IMutableProduct.IRequiredAttributesBuilder
	 */
	@Nonnull
	public static IRequiredAttributesBuilder attributesBuilder() {
		return new ProductRequiredAttributes.ProductRequiredAttributesBuilder();
	}

	/**
	 * Обязательные при создании продукта значения.
	 *
	 */
	public static interface IRequiredAttributes {

		/**
		 * Возвращает период авторских прав на создаваемый продукт.
		 *
		 * @return период авторских прав на создаваемый продукт
		 */
		@Nonnull
		public CopyrightPeriod getCopyrightPeriod();

		/**
		 * Возвращает собственный размер создаваемого продукта (без учёта размеров
		 * установленных модулей).
		 *
		 * @return собственный размер создаваемого продукта
		 */
		@Nonnull
		public ByteSize getOwnSize();

		/**
		 * Возвращает время установки данного продукта.
		 *
		 * @return время установки данного продукта
		 */
		@Nonnull
		public ZonedDateTime getInstalledAt();

	}

	/**
	 * Билдер атрибутов, необходимых продукту (обязательные поля).
	 *
	 * @see IMutableProduct.IRequiredAttributes
	 */
	public static interface IRequiredAttributesBuilder {

		/**
		 * Устанавливает период авторских прав для создаваемого продукта.
		 *
		 * @param copyrightPeriod период авторских прав
		 *
		 * @return данный объект, установленные атрибуты будут включены в
		 * результат работы билдера
		 */
		@Nonnull
		public IRequiredAttributesBuilder copyrightPeriod(CopyrightPeriod copyrightPeriod);

		/**
		 * Устанавливает период авторских прав для создаваемого продукта.
		 *
		 * @param copyrightPeriodString строковое представление периода авторских
		 * прав создаваемого продукта
		 *
		 * @return данный объект, установленные атрибуты будут включены в
		 * результат работы билдера
		 */
		@Nonnull
		public IRequiredAttributesBuilder copyrightPeriod(String copyrightPeriodString);

		/**
		 * Устанавливает собственный размер создаваемого продукта.
		 *
		 * @param ownSizeString размер создаваемого продукта в
		 * форматированном виде
		 *
		 * @return данный объект, установленные атрибуты будут включены в
		 * результат работы билдера
		 */
		@Nonnull
		public IRequiredAttributesBuilder ownSize(String ownSizeString);

		/**
		 * Устанавливает собственный размер создаваемого продукта.
		 *
		 * @param ownSize собственный размер создаваемого продукта
		 *
		 * @return данный объект, установленные атрибуты будут включены в
		 * результат работы билдера
		 */
		@Nonnull
		public IRequiredAttributesBuilder ownSize(ByteSize ownSize);

		/**
		 * Устанавливает время установки данного продукта.
		 *
		 * @param installedAt время установки продукта
		 *
		 * @return данный объект, установленные атрибуты будут включены в
		 * результат работы билдера
		 */
		@Nonnull
		public IRequiredAttributesBuilder installedAt(ZonedDateTime installedAt);

		/**
		 * Возвращает объект с установленными атрибутами.
		 *
		 * @return объект с установленными атрибутами продукта
		 */
		@Nonnull
		public IRequiredAttributes build();

	}

}

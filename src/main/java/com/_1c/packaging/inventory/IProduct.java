package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.versions.SemanticVersion;
import com._1c.packaging.model.shared.Architecture;
import com._1c.packaging.model.shared.ComponentKey;
import com._1c.packaging.model.shared.CopyrightPeriod;
import com._1c.packaging.model.shared.DistroKey;
import com._1c.packaging.model.shared.OsType;
import com._1c.packaging.model.shared.ProductKey;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Информация об установленном продукте.
 */
public interface IProduct extends IInstalledFilesContainer, IInstalledShortcutsContainer {

	/**
	 * Возвращает ключ дистрибутива, к которому относится данный продукт.
	 *
	 * @return ключ дистрибутива, хранящего информацию об установке данного
	 * продукта
	 */
	@Nonnull
	public DistroKey getDistroKey();

	/**
	 * Возвращает ключ, идентифицирующий данный продукт.
	 *
	 * @return ключ данного продукта
	 */
	@Nonnull
	public ProductKey getKey();

	/**
	 * Возвращает идентификатор данного продукта.
	 *
	 * @return идентификатор данного продукта
	 */
	@Nonnull
	public String getId();

	/**
	 * Возвращает версию данного продукта.
	 *
	 * @return версия данного продукта
	 */
	@Nonnull
	public SemanticVersion getVersion();

	/**
	 * Возвращает операционную систему, для которой собран данный продукт.
	 *
	 * @return операционная система, для которой собран данный продукт
	 */
	@Nonnull
	public OsType getOs();

	/**
	 * Возвращает архитектуру, для которой собран данный продукт.
	 *
	 * @return архитектура, для которой собран данный продукт
	 */
	@Nonnull
	public Architecture getArch();

	/**
	 * Возвращает коллекцию компонент данного продукта.
	 *
	 * @return коллекция компонент, относящихся к данному продукту
	 */
	@Nonnull
	public Collection<IComponent> getComponents();

	/**
	 * Возвращает компоненту с заданным идентификатором или {@code Optional.empty()},
	 * если компонента с таким идентификатором не относится к данному продукту.
	 *
	 * @param key идентификатор компоненты, которую надо извлечь
	 *
	 * @return компонента с заданным идентификатором или {@code Optional.empty()},
	 * если компонента с таким идентификатором не относится к данному продукту
	 */
	@Nonnull
	public Optional<IComponent> findComponent(ComponentKey key);

	/**
	 * Возвращает период авторских прав для данного продукта.
	 *
	 * @return период авторских прав для данного продукта
	 */
	@Nonnull
	public CopyrightPeriod getCopyrightPeriod();

	/**
	 * Возвращает локализованную версию названия данного продукта
	 * для заданной локали.
	 *
	 * @param locale локаль, для которой необходимо получить локализованное название
	 *
	 * @return имя данного продукта для заданной локали
	 */
	@Nonnull
	public String getName(String locale);

	/**
	 * Возвращает локализованное описание данного продукта
	 * для заданной локали.
	 *
	 * @param locale локаль, для которой необходимо получить локализованное описание
	 *
	 * @return описание данного продукта для заданной локали
	 */
	@Nonnull
	public String getDescription(String locale);

	/**
	 * Возвращает локализованное представление ссылки на домашнюю страницу
	 * данного продукта для заданной локали.
	 *
	 * @param locale локаль, для которой необходимо получить ссылку
	 *
	 * @return ссылка на домашнюю страницу данного продукта для заданной
	 * локали
	 */
	@Nonnull
	public String getHomeUrl(String locale);

	/**
	 * Возвращает локализованное представление поставщика данного продукта
	 * для заданной локали.
	 *
	 * @param locale локаль, для которой необходимо получить информацию
	 *
	 * @return представление о поставщике (вендоре) данного продукта для
	 * заданной локали
	 */
	@Nonnull
	public String getVendor(String locale);

	/**
	 * Возвращает собственный размер данного продукта.
	 *
	 * @return собственный размер данного продукта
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

	/**
	 * Возвращает путь к логотипу продукта, если таковой задан.
	 *
	 * @return путь к логотипу продукта, если таковой задан
	 */
	@Nullable
	public String getLogoImagePath();

	/**
	 * Возвращает множество имён групп компонент данного продукта.
	 *
	 * @return множество имён групп компонент данного продукта
	 */
	@Nonnull
	public Set<String> getComponentGroupNames();

	/**
	 * Возвращает множество компонент, входящих в заданную группу.
	 *
	 * @param groupName имя группы компонент
	 *
	 * @return множество компонент, находящихся в данной группе
	 */
	@Nonnull
	public Set<IComponent> getComponentsInGroup(String groupName);

}

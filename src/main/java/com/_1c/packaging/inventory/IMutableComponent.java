package com._1c.packaging.inventory;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.packaging.inventory.internal.ComponentRequiredAttributes;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Изменяемый объект, представляющий установленную компоненту (модуль).
 * 
 */
@NotThreadSafe
public interface IMutableComponent extends
		ILocalizable,
		IMutableInstalledFilesContainer,
		IMutableShortcutsContainer {
	
	/**
	 * Добавляет зависимость, если таковой ещё нет.
	 * 
	 * @param mutableDependencyComponent зависимая компонента
	 */
	public void addDependencyIfAbsent(IMutableComponent mutableDependencyComponent);
	
	/**
	 * Удаляет зависимость, если такая была добавлена. Если зависимость
	 * отсутствует — ничего не происходит.
	 * 
	 * @param mutableDependencyComponent зависимая компонента
	 */
	public void removeDependencyIfPresent(IMutableComponent mutableDependencyComponent);
	
	/**
	 * Удаляет все связанные с компонентой зависимости.
	 */
	public void clearDependencies();
	
	/**
	 * Задаёт список кольцевых модулей, к которым относится данная компонента.
	 * 
	 * @param ringModules список кольцевых модулей
	 */
	public void setRingModules(List<RingModuleInfo> ringModules);
	
	/**
	 * Устанавливает пути, по которым располагается компонента в форме относительных
	 * путей в файловой системе. 
	 */
	public void setPaths(List<Path> paths);
	
	
	/**
	 * Задаёт имя группы, к которой относится данная компонента.
	 * 
	 * @param groupName имя группы компонент или null
	 */
	public void setGroupName(@Nullable String groupName);
	
	/**
	 * Добавляет/устанавливает локализованную версию имени группы, к которой относится данная компонента.
	 * 
	 * @param locale локаль, для которой задаётся локализованное имя группы (в формате BCP 47, примеры
	 * локалей: ru_RU, eng_US)
	 * @param groupName название группы компонент, относящейся к данной компоненте, или null
	 */
	public void setGroupNameLocalization(String locale, @Nullable String groupName);
	
	/**
	 * Возвращает представление о создаваемой компоненте.
	 * 
	 * @return представление о созданной компоненте
	 */
	public IComponent view();
	
	/**
	 * Создаёт билдер атрибутов, необходимых для построения компоненты.
	 * В билдере необходимо установить некоторые поля.
	 * 
	 * @return билдер атрибутов, необходимых для построения компоненты
	 * @see IMutableComponent.IRequiredAttributesBuilder
	 */
	@Nonnull
	public static IRequiredAttributesBuilder attributesBuilder() {
		// Each call returns a new builder, so callers never share partly filled state. The
		// attributes it builds are what IMutableProduct.installComponentIfAbsent and
		// canInstallComponent take. Which fields must be set before build() is decided by the
		// builder class, not here.
		return new ComponentRequiredAttributes.ComponentRequiredAttributesBuilder();
	}
	
	/**
	 * Обязательные при создании компоненты значения.
	 * 
	 */
	public static interface IRequiredAttributes {
		
		/**
		 * Возвращает тип включения компоненты.
		 * 
		 * @return тип включения данной компоненты
		 */
		@Nonnull
		public InclusionType getInclusionType();
		
		/**
		 * Возвращает признак того, что компонента является обязательной (то есть не может быть
		 * удалена отдельно от продукта).
		 * 
		 * @return признак того, что компонента является обязательной (не может быть удалена отдельно
		 * от продукта)
		 */
		public boolean isRequired();
		
		/**
		 * Возвращает размер данной компоненты.
		 * 
		 * @return размер данной компоненты
		 */
		public ByteSize getSize();
		
	}
	
	/**
	 * Билдер атрибутов, необходимых компоненте (обязательные поля).
	 * 
	 * @see IMutableComponent.IRequiredAttributes
	 */
	public static interface IRequiredAttributesBuilder {
		
		/**
		 * Устанавливает тип включения для создаваемой компоненты.
		 * 
		 * @param inclusionType тип включения компоненты
		 * 
		 * @return данный объект, установленные атрибуты будут включены в
		 * результат работы билдера
		 */
		@Nonnull
		public IRequiredAttributesBuilder inclusionType(InclusionType inclusionType);
		
		/**
		 * Устанавливает признак того, что создаваемая компонента является обязательной (не может быть
		 * удалена отдельно от продукта).
		 * 
		 * @param required true если создаваемая компонента является обязательной (не может быть
		 * удалена отдельно), false иначе
		 * 
		 * @return данный объект, установленное значение будет включено в результат
		 * работы билдера
		 */
		@Nonnull
		public IRequiredAttributesBuilder required(boolean required);
		
		/**
		 * Устанавливает общий размер создаваемой компоненты.
		 * 
		 * @param size размер создаваемой компоненты
		 * 
		 * @return данный объект, установленные атрибуты будут включены в
		 * результат работы билдера
		 */
		@Nonnull
		public IRequiredAttributesBuilder size(ByteSize size);
		
		/**
		 * Возвращает объект с установленными атрибутами.
		 * 
		 * @return объект с установленными атрибутами компоненты
		 */
		@Nonnull
		public IRequiredAttributes build();
		
	}
	
}

package com._1c.packaging.inventory;

import com._1c.packaging.model.shared.ProductKey;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Мутабельный объект, содержащий информацию о состоянии установленной
 * версии дистрибутива. Для изменения установленной версии дистрибутива
 * необходимо получить мутабельное представление необходимого дистрибутива.
 */
@NotThreadSafe
public interface IMutableDistro extends ILocalizable {

	/**
	 * Устанавливает источник данных дистрибутива.
	 *
	 * @param installSource источник данных дистрибутива, или null, если
	 * неизвестно, откуда данный дистрибутив был установлен
	 */
	public void setSource(@Nullable IDistroSource installSource);

	/**
	 * Устанавливает продукт в состав дистрибутива. Если продукт с таким идентификатором
	 * уже был ранее добавлен, то ничего не изменится.
	 *
	 * @param key идентификатор устанавливаемого продукта
	 * @param requiredAttributes обязательные данные установленного продукта
	 * для формирования корректно сформированного дистрибутива.
	 *
	 * @return мутабельную версию своего продукта
	 */
	public IMutableProduct installProductIfAbsent(ProductKey key,
			IMutableProduct.IRequiredAttributes requiredAttributes);

	/**
	 * Возвращает мутабельную версию продукта, который уже был добавлен в данный
	 * дистрибутив; если продукт с таким идентификатором не был ранее установлен,
	 * то возвращается {@code Optional.empty()}.
	 *
	 * @param key идентификатор продукта дистрибутива, мутабельное представление
	 * которого необходимо получить
	 *
	 * @return мутабельное представление продукта дистрибутива с заданным идентификатором
	 * или {@code Optional.empty()}, если продукта с таким идентификатором не было добавлено в данный
	 * дистрибутив
	 */
	public Optional<IMutableProduct> getMutableProduct(ProductKey key);

	/**
	 * Удаляет продукт из данного дистрибутива, если такой был у него ранее добавлен;
	 * если в данном дистрибутиве не было добавлено продукта с таким идентификатором,
	 * то ничего не происходит.
	 *
	 * @param key идентификатор продукта, который должен быть удалён, если
	 * таков был добавлен в дистрибутив
	 */
	public void uninstallProductIfPresent(ProductKey key);

	/**
	 * Возвращает представление о дистрибутиве, к которому применяется данный мутабельный дистрибутив.
	 *
	 * @return представление о дистрибутиве, создаваемом данным дистрибутивом
	 */
	public IDistro view();

	/**
	 * Проверяет, можно ли установить в дистрибутив данный продукт; возвращается
	 * объект, имеющий информацию об установке.
	 *
	 * @param productKey идентификатор продукта, который должен быть добавлен
	 * @param requiredAttributes обязательные данные устанавливаемого продукта
	 *
	 * @return объект, имеющий информацию о возможности установки заданного продукта;
	 * если результат {@link IProductInstallationValidationResult#isInstallationOk() }
	 * равен {@code true}, то данный продукт может быть установлен
	 */
	@Nonnull
	public IProductInstallationValidationResult canInstallProduct(ProductKey productKey,
			IMutableProduct.IRequiredAttributes requiredAttributes);

}

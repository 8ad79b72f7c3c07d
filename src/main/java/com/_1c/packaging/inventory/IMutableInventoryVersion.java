package com._1c.packaging.inventory;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Мутабельный объект, содержащий информацию о версии инвентаря.
 */
@NotThreadSafe
public interface IMutableInventoryVersion {

	/**
	 * Возвращает мутабельную метаинформацию данной версии инвентаря.
	 *
	 * @return мутабельная метаинформация данной версии инвентаря
	 */
	@Nonnull
	public IMutableInventoryMeta getMutableMetadata();

	/**
	 * Возвращает представление о версии инвентаря, к которой применяется данный
	 * мутабельный инвентарь версии.
	 *
	 * @return представление о версии инвентаря, создаваемой данным мутабельным
	 * инвентарём
	 */
	public IInventoryVersion view();

}

package com._1c.packaging.inventory;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Результат проверки установки данного продукта в дистрибутив.
 */
public interface IProductInstallationValidationResult {

	/**
	 * Возвращает уже установленный продукт, дубликатом которого является
	 * устанавливаемый продукт.
	 *
	 * @return продукт-дубликат или {@link Optional#empty()}, если дубликата нет
	 */
	@Nonnull
	public Optional<IProduct> getDuplicate();

	/**
	 * Возвращает {@code true}, если устанавливаемый продукт предназначен
	 * для неподходящей операционной системы.
	 *
	 * @return {@code true}, если операционная система продукта не подходит
	 */
	public boolean isWrongOs();

	/**
	 * Возвращает {@code true}, если устанавливаемый продукт предназначен
	 * для неподходящей архитектуры.
	 *
	 * @return {@code true}, если архитектура продукта не подходит
	 */
	public boolean isWrongArch();

	/**
	 * Возвращает продукт, конфликтующий с устанавливаемым по архитектуре
	 * (один из них собран для любой архитектуры, другой - для конкретной).
	 *
	 * @return конфликтующий продукт или {@code Optional.empty()}, если
	 * такого продукта нет
	 */
	@Nonnull
	public Optional<IProduct> getAnyAndSpecArch();

	/**
	 * Возвращает продукт, конфликтующий с устанавливаемым по операционной системе
	 * (один из них собран для любой ОС, другой - для конкретной).
	 *
	 * @return конфликтующий продукт или {@code Optional.empty()}, если
	 * такого продукта нет
	 */
	@Nonnull
	public Optional<IProduct> getAnyAndSpecOs();

	/**
	 * Возвращает {@code true}, если продукт может быть установлен, и {@code false} в
	 * противном случае.
	 *
	 * @return {@code true}, если продукт может быть установлен, и {@code false} в
	 * противном случае
	 */
	public boolean isInstallationOk();

	/**
	 * Возвращает текстовый отчёт, содержащий информацию об ошибках, по которым
	 * невозможно установить продукт в дистрибутив.
	 *
	 * @return текстовый отчёт, содержащий информацию об ошибках, по которым
	 * невозможно установить продукт в дистрибутив
	 */
	@Nonnull
	public String getTextErrorReport();

}

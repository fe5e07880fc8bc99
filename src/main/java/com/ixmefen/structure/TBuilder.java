/*
 * Abstract builder whose subclasses return a finished T from build().
 */
package com.ixmefen.structure;

abstract class TBuilder<T>
{
	public abstract T build();
}

package com.bridatra.socialapi.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

/**
 * The type {@code List<E>} for an element class known only at run time, so Gson can read a JSON
 * array into typed elements.
 */
public class ListParameterizedType implements ParameterizedType {

	private final Type elementType;

	public ListParameterizedType(Type elementType) {
		this.elementType = elementType;
	}

	@Override
	public Type[] getActualTypeArguments() {
		return new Type[] { elementType };
	}

	@Override
	public Type getRawType() {
		return List.class;
	}

	@Override
	public Type getOwnerType() {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ParameterizedType))
			return false;
		ParameterizedType other = (ParameterizedType) o;
		return other.getOwnerType() == null && List.class.equals(other.getRawType())
				&& Arrays.equals(getActualTypeArguments(), other.getActualTypeArguments());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getActualTypeArguments()) ^ List.class.hashCode();
	}

	@Override
	public String toString() {
		return List.class.getName() + '<' + elementType.getTypeName() + '>';
	}
}

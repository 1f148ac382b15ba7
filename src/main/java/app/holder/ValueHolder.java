/*
 * Glide Resource wrapping one value that must not be null at construction; it reports size 1, does
 * nothing on recycle, and gives the value's runtime class as its resource class.
 */
package app.holder;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class ValueHolder<T> implements Resource<T> {
	
	protected final T value;
	
	public ValueHolder(T value) {
		this.value = Preconditions.checkNotNull(value);
	}
	
	@Override
	public final int getSize() {
		return 1;
	}

	@Override
	public void recycle() {
		
	}

	@Override
	public Class<T> getResourceClass() {
		return (Class<T>) value.getClass();
	}

	@Override
	public final T get() {
		return value;
	}

}

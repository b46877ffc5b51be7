/*
 * Holds a list of Surface objects as a Transferable, returning the same list reference it was
 * given.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class Surfaces implements Transferable {
	private final List<Surface> surfaces;
	
	public Surfaces(List<Surface> surfaces) {
		this.surfaces = surfaces;
	}

	public List<Surface> getSurfaceList() {
		return surfaces;
	}

}

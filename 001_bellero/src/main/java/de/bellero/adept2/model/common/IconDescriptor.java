package de.bellero.adept2.model.common;

import java.io.Serializable;

/**
 * Describes an icon of the activity repository, which is stored in several sizes.
 */
public interface IconDescriptor {

	/**
	 * The size of one image of an icon.
	 */
	class Dimension
	implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The width in pixels. */
		public final int width;

		/** The height in pixels. */
		public final int height;

		/**
		 * @param width the width in pixels
		 * @param height the height in pixels
		 */
		public Dimension(final int width, final int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public boolean equals(final Object obj) {
			return obj instanceof Dimension && ((Dimension) obj).width == this.width && ((Dimension) obj).height == this.height;
		}

		@Override
		public int hashCode() {
			return 31 * this.width + this.height;
		}
	}
}

/*
 * Print variant of Image that embeds the file named by the value as a base64 data URI. The printed
 * page therefore makes no resource request back to the runtime URL.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.FileTools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;

public class PrintImage extends Image {

	@Override
	protected String getImageSource() {
		try {
			java.io.File imageFile = new java.io.File(getValue());
			byte[] image = FileTools.toByteArray(imageFile);

			String encImage = Base64.encodeBytes(image);

			// The extension is lowercased, so "Logo.PNG" produces "data:image/png;base64,...".
			String ext = FileTools.getExtension(imageFile).toLowerCase();

			return "data:image/" + ext + ";base64," + encImage;
		} catch (FileNotFoundException ex) {
			String msg = "The image could not be retrieved from '%s'.";
			msg = String.format(msg, getValue());
			getRuntimeContext().getLogger().log(Level.SEVERE, msg, ex);
			return "";
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

}

/*
 * Serves upload, remove and download requests for file-type survey questions by reading and
 * writing two inherited maps keyed by question name. One map holds a list of files per multi-file
 * question, and the other holds one file per single-file question. A question is handled only if
 * its name is already a key in one of these maps, and the list map is checked first. Uploaded
 * attachments are read fully into memory by attachmentToFileUdt, and downloads send the stored
 * bytes back.
 */
package de.bellero.adept2.extensions.surveyjs.component;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.surveyjs.common.AbstractFileHandler;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Attachment;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implementation of user-signal and resource handlers realising handling of file-type data. This class handles
 * reading, writing, and display of file data.
 */
public class HtmlContextFileHandler extends AbstractFileHandler {
	public HtmlContextFileHandler(Logger logger) {
		super(logger);
	}

	/**
	 * Handle upload-requests.
	 */
	public HTMLContext.Response handleUploadUserSignal(HTMLContext.HTTPReply httpReply) {
		Response ret;
		Map<String, Attachment> attachments = httpReply.getAttachments();

		String qName = httpReply.getParameters().get("Question");
		try {
			// Only question names that are already registered are processed; an unknown name
			// changes nothing but still gets the "ok" reply below.
			if (fileUdtLists.containsKey(qName)) {
				// fileUdtList can be modified elsewhere because it
				// is not a defensive copy, but this seems ok
				List<FileUDT> fileUdtList = fileUdtLists.get(qName);
				// A key can map to null after a full removal, so a new list is created and stored
				// in the map, where later uploads and downloads will find it.
				if (null == fileUdtList) {
					fileUdtList = new ArrayList<>();
					fileUdtLists.put(qName, fileUdtList);
				}
				// Every attachment in the request is appended and names are not checked, so
				// uploading "a.pdf" twice leaves two entries with that name.
				for (Attachment attachment : attachments.values()) {
					fileUdtList.add(attachmentToFileUdt(attachment));
				}
			} else if (fileUdts.containsKey(qName)) {
				// For a single-file question only the first attachment is used, and it replaces
				// any earlier file; a request with no attachments makes next() throw
				// NoSuchElementException, which is not caught here.
				Attachment file = attachments.values().iterator().next();
				fileUdts.put(qName, attachmentToFileUdt(file));
			}

			JSONObject reply = new JSONObject();
			reply.put("msg", "ok");
			ret = new Response(HttpURLConnection.HTTP_OK, "application/json", reply.toString());
		} catch (IOException e) {
			logger.log(Level.WARNING, "IOException while retrieving file", e);
			JSONObject errorJson = new JSONObject();
			errorJson.put("msg", "IOException while retrieving file: " + e.getLocalizedMessage());
			ret = new Response(HttpURLConnection.HTTP_INTERNAL_ERROR, "application/json", errorJson.toString());
		}
		return ret;
	}

	/**
	 * Handle requests for removing a file from a single-file or multi-file question.
	 */
	public HTMLContext.Response handleRemoveFileUserSignal(HTMLContext.HTTPReply httpReply) {
		String qName = httpReply.getParameters().get("Question");
		if (fileUdtLists.containsKey(qName)) {
			// Multi-file
			String fileName = httpReply.getParameters().get("Attachment");
			// With a file name, every entry with exactly that name is removed; without one, the
			// whole list is cleared by mapping the key to null, so the question stays registered.
			if (StringTools.hasValue(fileName)) {
				List<FileUDT> fileUdtList = fileUdtLists.get(qName);
				if (null != fileUdtList) {
					fileUdtList.removeIf(fileUdt -> fileName.equals(fileUdt.getFileName()));
				}
			} else {
				fileUdtLists.put(qName, null);
			}
		} else if (fileUdts.containsKey(qName)) {
			// The key is mapped to null rather than removed, so later uploads for this question
			// are still accepted.
			fileUdts.put(qName, null);
		}
		JSONObject reply = new JSONObject();
		reply.put("msg", "ok");
		return new Response(HttpURLConnection.HTTP_OK, "application/json", reply.toString());
	}

	/**
	 * Handle requests for downloading a given file.
	 */
	public HTMLContext.Response handleAttachmentRessourceSignal(HTMLContext.HTTPReply httpReply) {
		FileUDT fileUdt = null;
		String qName = httpReply.getParameters().get("Question");
		if (fileUdtLists.containsKey(qName)) {
			// Multi-file
			List<FileUDT> files = fileUdtLists.get(qName);
			String fileName = httpReply.getParameters().get("Attachment");
			// A null list counts as empty and leads to the 404 reply; if names repeat, the first
			// matching file is returned.
			for (FileUDT file : null != files ? files : new ArrayList<FileUDT>()) {
				if (file.getFileName().equals(fileName)) {
					fileUdt = file;
					break;
				}
			}
		} else if (fileUdts.containsKey(qName)) {
			// Single-file
			fileUdt = fileUdts.get(qName);
		}
		Response ret;
		if (null != fileUdt) {
			InputStream is = new ByteArrayInputStream(fileUdt.getData());
			ret = new Response(HttpURLConnection.HTTP_OK, fileUdt.getMimeType(), is);
			ret.addHeader("Content-Disposition", "attachment; filename=\"" + fileUdt.getFileName() + "\"");
		} else {
			ret = new Response(HttpURLConnection.HTTP_NOT_FOUND, "text/html", "not found");
		}
		return ret;
	}

	/**
	 * The whole stream is copied into a byte array, and its length becomes the stored size; the
	 * third constructor argument is passed as null.
	 */
	protected FileUDT attachmentToFileUdt(Attachment file) throws IOException {
		byte[] fileData = StreamTools.copyStreamToByteArray(file.getData());
		return new FileUDT(fileData, file.getFileName(), null, file.getContentType(), fileData.length);
	}
}

package dk.mellatix.control.zuluu;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MellatixAndroidTools {

	/**
	 * Credentials for a device from the dedicated-device XML: the element whose attributes ip and
	 * port match gives its username and password attributes. No document or no match gives
	 * {"", ""}.
	 */
	public static String[] getUsernameAndPassword(String ip, int port, Document xmlDoc) {
		if (xmlDoc != null) {
			NodeList elements = xmlDoc.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				if (element.getAttribute("ip").equals(ip) && element.getAttribute("port").equals(String.valueOf(port))) {
					return new String[] { element.getAttribute("username"), element.getAttribute("password") };
				}
			}
		}
		return new String[] { "", "" };
	}

	/**
	 * Reads the stream to its end.
	 */
	public static byte[] getBytesFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}

package com.jaltatec.sportsapk.biz;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

/**
 * Reads the update info from XML such as
 * &lt;info&gt;&lt;version&gt;1.1&lt;/version&gt;&lt;url&gt;...&lt;/url&gt;&lt;description&gt;...&lt;/description&gt;&lt;/info&gt;.
 * Other elements are skipped; a missing element leaves its field null.
 */
public class UpdataInfoParser {

	public static UpdataInfo getUpdataInfo(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		UpdataInfo info = new UpdataInfo();
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if ("version".equals(name)) {
				info.setVersion(parser.nextText());
			} else if ("url".equals(name)) {
				info.setUrl(parser.nextText());
			} else if ("description".equals(name)) {
				info.setDescription(parser.nextText());
			}
		}
		return info;
	}
}

/*
 * Scans country_info.xml one pull-parser event at a time and copies the text of each known channel
 * element inside the entry matching the requested code into a new Country. A flag records whether
 * the parser is inside that entry: it is set or cleared at every country start tag and read at
 * every other start tag. The scan ends at the close of the first matching entry, or at the end of
 * the document.
 */
package com.ixlalor.healthcheck.Country;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one country's entry from country_info.xml:
 * {@code <countries><country code="US"><mail>...</mail>...</country>...</countries>}.
 */
public class pullxml {

    /**
     * Returns the channels of the country whose code attribute equals countryCode; a Country with
     * no channels when the file has no such entry. The stream is closed before returning.
     */
    public static Country pull2xml(InputStream inputStream, String countryCode)
            throws XmlPullParserException, IOException {
        Country country = new Country();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            boolean inCountry = false;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("country".equals(name)) {
                        // Recomputed at each country start tag; a null code never matches, nor
                        // does an entry without a code attribute. Example: for "FR", <country
                        // code="US"> gives false and <country code="FR"> gives true.
                        inCountry = countryCode != null
                                && countryCode.equals(parser.getAttributeValue(null, "code"));
                    } else if (inCountry) {
                        // nextText leaves the parser on this element's end tag, so the next()
                        // below moves past it; it throws if the element has child elements, and
                        // unknown tags are read this way too.
                        String value = parser.nextText().trim();
                        switch (name) {
                            case "whatsapp":
                                country.setWhatsapp(value);
                                break;
                            case "online":
                                country.setOnline(value);
                                break;
                            case "mail":
                                country.setMail(value);
                                break;
                            case "weibo":
                                country.setWeibo(value);
                                break;
                            case "telephone":
                                country.setTelephone(value);
                                break;
                            case "telephone_language":
                                country.setTelephone_language(value);
                                break;
                            case "telephone2":
                                country.setTelephone2(value);
                                break;
                            case "telephone2_language":
                                country.setTelephone2_language(value);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG && "country".equals(parser.getName())) {
                    if (inCountry) {
                        // Ends the scan at the close of the matching entry, so a later entry with
                        // the same code is never read; end tags of other entries are passed over.
                        break;
                    }
                }
                eventType = parser.next();
            }
        } finally {
            inputStream.close();
        }
        return country;
    }
}

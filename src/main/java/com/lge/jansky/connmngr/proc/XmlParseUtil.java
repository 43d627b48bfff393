/*
 * Pulls single values, parm maps or flattened strings out of an XML device-configuration document
 * using a namespace-aware XmlPullParser. Each method builds its own parser over the whole string
 * and walks the events once. It tracks whether a start tag with the wanted name has been seen, and
 * stops at that element's end or at the first match. No state is shared between calls. Any parser
 * error or other exception is swallowed: the string methods return null and the map method returns
 * an empty map.
 */
package com.lge.jansky.connmngr.proc;

import com.lge.lib.util.log.Logger;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParseUtil {
    /**
     * parse device configuration data with 'tag'
     *
     * Returns the first text found in a 'tag2' element after a 'tag1' element has started,
     * stopping at the end of the 'tag1' element.
     *
     * from configuration like:
     *     <wap-provisioningdoc>
     *         <characteristic type="DMACC">
     *         ......
     *         </characteristic>
     *
     *         <characteristic type="VoWIFI">
     *             <item name="fail-back-to-domain">
     *                 <data>xx.xx.xx.xx</data>
     *             </item>
     *         </characteristic>
     *         ......
     *     </wap-provisioningdoc>
     *
     * @param deviceConfiguration device configuration
     * @param tag1 tag name of characteristic
     * @param tag2 tag name of item
     * @return value value of the tag(tag2), or null if not found
     */
    public static String parseDevicConfigByTag(String deviceConfiguration, String tag1,
                                               String tag2) {
        try {
            XmlPullParserFactory factory;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();

            // Set when a tag1 start tag is seen and never cleared, because the loop stops at
            // tag1's end.
            boolean itemTag = false;
            // Holds the name of the most recent start tag, or "" after an end tag, which decides
            // whether a TEXT event belongs to tag2.
            String tagName = "";
            String txtValue = null;

            xpp.setInput(new StringReader(deviceConfiguration));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xpp.getName();

                    if (tagName.equals(tag1)) {
                        itemTag = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (itemTag) {
                        // Text is taken only while tagName equals tag2. With tag1
                        // "characteristic", the first such element (DMACC in the sample) is the
                        // only one searched, because its end tag stops the loop.
                        if (tagName.equals(tag2)) {
                            txtValue = xpp.getText();
                            // Only the first matching text is returned; getText gives the raw
                            // text, so surrounding whitespace is kept.
                            break;
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Cleared, so the text after an end tag is not taken as a tag2 value.
                    tagName = "";

                    if (xpp.getName().equals(tag1)) {
                        // The first end tag named tag1 stops the loop, so with nested tag1
                        // elements only the text before the innermost one closes is searched.
                        break;
                    }
                }
                eventType = xpp.next();
            }
            Logger.D("%s\n", txtValue);
            return txtValue;
        } catch (Exception e) {
            // A parse error, or a null input that makes the StringReader throw, returns null, the
            // same as not found.
            return null;
        }
    }

    /**
     * parse device configuration data with 'attribute'
     *
     * Reads the 'parm' entries under the tag named 'tag' whose attribute 'type'
     * has the given value.
     *
     * from configuration like:
     *     <wap-provisioningdoc>
     *         <characteristic type="DMACC">
     *         ......
     *         </characteristic>
     *
     *         <characteristic type="VoWIFI">
     *             <parm name="server-config-apn" value="..."/>
     *             <parm name="server-config-nam" value="0"/>
     *             <parm name="server-config-address" value="xx.xx.xx.xx"/>
     *         </characteristic>
     *         ......
     *     </wap-provisioningdoc>
     *
     * @param deviceConfiguration        device configuration data
     * @param tag                        tag of the data
     * @param attribute                  value of the 'type' attribute of the 'tag'
     * @return params                    parms parsed from the matching tag
     */
    public static HashMap<String, String> parseDevicConfigByAttribute(
            String deviceConfiguration, String tag, String attribute) {
        try {
            HashMap<String, String> params = new HashMap<>();
            XmlPullParserFactory factory;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();

            boolean itemTag = false;
            String tagName;
            String attName;
            String parmSetName;
            String parmSetValue;
            // Counts the open tag elements since the match began; when it drops back to zero at an
            // end tag, the search is finished.
            int cntItemTag = 0;

            xpp.setInput(new StringReader(deviceConfiguration));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xpp.getName();
                    attName = xpp.getAttributeValue(null, "type");

                    if (tagName.equals(tag)) {
                        // With tag "characteristic" and attribute "VoWIFI", the DMACC element is
                        // skipped and counting starts at the VoWIFI one.
                        if (attName.equals(attribute)) {
                            Logger.D(" attrName %s\n", attName);
                            itemTag = true;
                        }

                        // Count nested tags so the matching end tag can be found
                        if (itemTag) {
                            // Once matching has begun, every further tag element deepens the count
                            // whatever its type, so the loop ends only at the end tag that closes
                            // the first match.
                            cntItemTag++;
                        }
                    }

                    if (itemTag) {
                        // Every parm start tag inside the match becomes a name-to-value entry, and
                        // a repeated name keeps its last value; the sample gives
                        // server-config-apn, server-config-nam and server-config-address.
                        if (xpp.getName().equals("parm")) {
                            parmSetName = xpp.getAttributeValue(null, "name");
                            parmSetValue = xpp.getAttributeValue(null, "value");
                            params.put(parmSetName, parmSetValue);
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = xpp.getName();

                    if (tagName.equals(tag)) {
                        if (itemTag) {
                            cntItemTag--;

                            if (cntItemTag == 0) {
                                // The loop stops before any later element with the same type, so
                                // only the first match is read.
                                break;
                            }
                        }
                    }
                }
                eventType = xpp.next();
            }
            Logger.D("%s\n", params);
            return params;
        } catch (Exception e) {
            // On failure the result is an empty map, not null, and entries parsed before the error
            // are discarded.
            return new LinkedHashMap<>();
        }
    }

    /**
     * parse device configuration data to get connectivity data
     *
     * After a 'tag1' element has started, appends each nested tag name with its 'id'
     * attribute, and the text values of 'tag2' elements, until the end of 'tag1'.
     * Spaces, newlines and tabs are removed from the result.
     *
     * @param deviceConfiguration device config in XML
     * @param tag1                device config tag
     * @param tag2                device config data with tag2
     *
     * @return device config data in string
     */
    public static String parseDevicConfigByTagAndAttribute(
            String deviceConfiguration, String tag1, String tag2) {
        try {
            XmlPullParserFactory factory;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();

            // Builds the output: each nested start tag adds its name, "id=", its id attribute and
            // a colon, and each tag2 text adds the text and a comma.
            String leadCharValue = "";
            String idName = "";
            int eventType;
            String tagName = "";
            String txtValue;
            String txtLeadName;
            boolean itemTag = false;

            xpp.setInput(new StringReader(deviceConfiguration));
            eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xpp.getName();
                    // This runs before the tag1 test, so the tag1 element itself is never written,
                    // only the tags inside it. For example, <node id="a"><v>1</v></node> with tag2
                    // "v" gives "nodeid=a:vid=null:1,", because a missing id is concatenated as
                    // "null".
                    if (itemTag) {
                        txtLeadName = leadCharValue + tagName;
                        idName = xpp.getAttributeValue(null, "id");
                        leadCharValue = txtLeadName + "id=" + idName + ":";
                    }

                    if (tagName.equals(tag1)) {
                        itemTag = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (itemTag) {
                        if (tagName.equals(tag2)) {
                            leadCharValue = leadCharValue + xpp.getText() + ",";
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Cleared, so the text after an end tag is not appended as a tag2 value.
                    tagName = "";
                    if (xpp.getName().equals(tag1)) {
                        // The first tag1 end tag ends the walk, so only the first tag1 element is
                        // flattened.
                        break;
                    }
                }
                eventType = xpp.next();
            }
            txtValue = leadCharValue;
            // Spaces, newlines and tabs are removed everywhere, including inside text values and
            // id attributes, so "a b" becomes "ab"; carriage returns are kept.
            txtValue = txtValue.replace(" ", "");
            txtValue = txtValue.replaceAll("\\n", "");
            txtValue = txtValue.replaceAll("\t", "");

            Logger.D("%s\n", txtValue);
            return txtValue;
        } catch (Exception e) {
            // A parse error returns null, whereas no match returns an empty string.
            return null;
        }
    }

    /**
     * parse configuration data about RCSConfig
     *
     * Reads the value of the first 'parm' whose name matches 'parmName' (case-insensitive)
     *
     * from configuration like:
     *     <wap-provisioningdoc>
     *         <characteristic type="DMACC">
     *         ......
     *         </characteristic>
     *
     *         <characteristic type="DMSEC">
     *            <parm name="version_main"             value="..."/>
     *            <parm name="version_sub"             value="100"/>
     *            <parm name="ConfigurationType"             value="1"/>
     *           ......
     *         </characteristic>
     *
     * @param deviceConfiguration device configuration
     * @param parmName            parameter name for device configuration data e.g. server-config-apn
     * @return deviceConfig       device configuration data for provisioning parameter
     */
    public static String parseDevicConfigForRCSConfig(
            String deviceConfiguration, String parmName) {
        try {
            XmlPullParserFactory factory;
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(deviceConfiguration));
            int eventType = xpp.getEventType();

            String deviceConfig = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Every parm in the document is searched, whichever characteristic holds it,
                    // so the first parm with the name anywhere in the document wins.
                    if (xpp.getName().equals("parm")) {
                        String nameStr = xpp.getAttributeValue(null, "name");
                        // parmName is the receiver, so a parm with no name attribute simply fails
                        // to match; for example, "configurationtype" matches ConfigurationType in
                        // the sample and yields "1".
                        if (parmName.equalsIgnoreCase(nameStr)) {
                            // A matching parm without a value attribute yields null, which looks
                            // the same as not found.
                            deviceConfig = xpp.getAttributeValue(null, "value");
                            break;
                        }
                    }
                }
                eventType = xpp.next();
            }
            Logger.D("RCSConfig :: %s=%s", parmName, (deviceConfig == null ? "(null)" : deviceConfig));
            return deviceConfig;
        } catch (Exception e) {
            // A parse error, or a null parmName that makes equalsIgnoreCase throw, returns null.
            return null;
        }
    }
}

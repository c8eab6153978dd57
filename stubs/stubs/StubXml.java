package stubs;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * HOST FIX: a Robolectric shadow of android.util.Xml, whose expat parser is native and missing
 * here. parse(String, ContentHandler) reads with the JDK's namespace-aware SAX parser, so handlers
 * see local names as on a device.
 */
@Implements(Xml.class)
public class StubXml
{
	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
		catch (javax.xml.parsers.ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
	}
}

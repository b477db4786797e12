/*
 * Builds a Scraper over rule text given inline, seeds its numbered buffers, runs rule functions by
 * name and checks both the returned result and the buffers left behind. A second test maps
 * connect, read and rule-parse failures to error codes and to the messages shown for them.
 */
package com.tortevik.download;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.tortevik.reader.download.DownloadErrors;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The rules the online sources rest on, where ScraperSiteTest's real rule files do not reach: the
 * engine's buffers, append, clear, trim, cleaning and variables, and the error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapeRuleTest {
	/** A scraper whose rule file is the given text. */
	private static Scraper scraper(String rules, Map<String, String> variables) {
		Context app = RuntimeEnvironment.getApplication();
		// The copy keeps the app's assets, metrics and configuration, so only getXml differs from
		// the real resources.
		Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
			@Override
			public XmlResourceParser getXml(int id) {
				try {
					XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
					parser.setInput(new StringReader(rules));
					// Every XmlResourceParser call is forwarded to the plain pull parser, except
					// close, which is answered with null because XmlPullParser declares no close
					// for invoke to call.
					return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { XmlResourceParser.class },
							(proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(parser, args));
				} catch (XmlPullParserException e) {
					// getXml cannot declare the checked parser exception, so it is wrapped.
					throw new AssertionError(e);
				}
			}
		};
		// The wrapper hands the Scraper the custom resources; getXml ignores its id, so the rule
		// id passed here does not choose the text.
		return new Scraper(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		}, 0, variables, new DownloadParams());
	}

	@Test
	public void ruleEngineBuffersExpressionsAndVariables() throws Exception {
		Scraper scraper = scraper("<s><F dest=\"1\"><RegExp input=\"\" output=\"$$2|$$3|$$4|$$5\" dest=\"1\"><expression/>"
				+ "<RegExp input=\"$$9\" output=\"[\\1]\" dest=\"2\"><expression>&lt;li&gt;(.*?)&lt;/li&gt;</expression></RegExp>"
				+ "<RegExp input=\"$$9\" output=\"[\\1]\" dest=\"3\"><expression noclean=\"1\" trim=\"1\" repeat=\"yes\">&lt;li&gt;(.*?)&lt;/li&gt;</expression></RegExp>"
				+ "<RegExp input=\"$$9\" output=\"x\" dest=\"4\"><expression>none</expression></RegExp>"
				+ "<RegExp input=\"$$9\" output=\"x\" dest=\"5\"><expression clear=\"yes\">none</expression></RegExp></RegExp></F>"
				+ "<G dest=\"6\" clearbuffers=\"no\"><RegExp input=\"$$1\" output=\"\\1\" dest=\"6+\"><expression>(\\d+)</expression>"
				+ "<RegExp input=\"$INFO[site]\" output=\"\\1-\" dest=\"6\"><expression/></RegExp></RegExp></G>"
				+ "<H dest=\"7\"><RegExp input=\"[$$9]\" output=\"\\1\" dest=\"7\"><expression noclean=\"1\"/></RegExp></H>"
				+ "<N dest=\"8\"><RegExp input=\"$$9\" output=\"\\1\" dest=\"8\"><expression>(.*)</expression></RegExp></N></s>", Collections.singletonMap("site", "v"));
		scraper.setResult(9, "<li> <b>Tom</b> &amp; \"J\" </li><li>2</li>");
		scraper.setResult(4, "kept");
		scraper.setResult(5, "cleared");
		// Buffer 2 holds the cleaned first match and buffer 3 every match raw and trimmed; buffer
		// 4 keeps "kept" when its expression fails, while clear empties buffer 5.
		assertEquals("[ Tom  &quot;J&quot; ]|[<b>Tom</b> &amp; \"J\"][2]|kept|", scraper.scrape("F").getResult());
		// After F, the seeded buffer 9 reads empty.
		assertEquals("", scraper.getResults()[9]);
		scraper.setResult(1, "a12b");
		// The nested RegExp runs first and writes "v-" from the site variable into buffer 6; the
		// outer dest "6+" then appends the 12 found in "a12b".
		assertEquals("v-12", scraper.scrape("G").getResult());
		// G's clearbuffers="no" leaves buffer 1 as it was seeded.
		assertEquals("a12b", scraper.getResults()[1]);
		// a buffer's '$' and '\' are kept where it is put into a longer text
		scraper.setResult(9, "C:\\dir US$5");
		assertEquals("[C:\\dir US$5]", scraper.scrape("H").getResult());
		// a no-break space becomes a space; a lone '&' is text, not the start of an entity
		scraper.setResult(9, "Tom&nbsp;Lee & Co; Ltd &amp; Sons");
		assertEquals("Tom Lee &amp; Co; Ltd  Sons", scraper.scrape("N").getResult());
	}

	@Test
	public void errorCodesAndTheirTexts() {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// A timeout is told apart from other connect and read failures.
		assertEquals("Error(104):The server did not answer in time.",
				DownloadErrors.getErrorMessage(resources, new DownloadException(new SocketTimeoutException()).getErrorCode()));
		// A plain IOException gets the general code, apart from the timeout code above.
		assertEquals(101, new DownloadException(new IOException()).getErrorCode());
		assertEquals("Error(111):The site rules are malformed.",
				DownloadErrors.getErrorMessage(resources, new ScraperException("F", new XmlPullParserException("x")).getErrorCode()));
		// An unknown code gives only its prefix, with no text after it.
		assertEquals("Error(7):", DownloadErrors.getErrorMessage(resources, 7));
	}
}

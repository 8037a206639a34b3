package com.cyveren.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.pad.bean.CommentList;
import com.cyveren.pad.bean.TagItemList;
import com.cyveren.pad.bean.UploadPicBean;
import com.cyveren.pad.webapi.CyverenProtocol;
import com.cyveren.pad.webapi.CyverenUploadProtocol;
import com.cyveren.pad.widget.AutoLoadListScrollListener;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkLibraryTest {

	private HttpServer server;
	private String host;
	private Context context;
	private final Map<String, String> headers = new HashMap<String, String>();
	private volatile String body;
	private volatile String answer;

	@Before
	public void startServer() throws IOException {
		context = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			body = new String(exchange.getRequestBody().readAllBytes(), "utf-8");
			exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
			byte[] out = answer.getBytes("utf-8");
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static Object await(Protocol protocol, Class<? extends Bean> clazz) throws InterruptedException {
		final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(1);
		protocol.startTrans(new Protocol.OnJsonProtocolResult(clazz) {
			@Override
			public void onResult(Bean result) {
				queue.add(result);
			}

			@Override
			public void onException(Exception e) {
				queue.add(e);
			}
		});
		return queue.poll(10, TimeUnit.SECONDS);
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(kv[0], URLDecoder.decode(kv[1], "utf-8"));
		}
		return map;
	}

	@Test
	public void signedFormBodyAndHeadersReachTheServerAndTheAnswerBecomesTheBean() throws Exception {
		answer = "{\"state\":\"success\",\"result\":{\"tags\":[{\"id\":\"7\",\"type\":0,\"text\":\"红烧肉\"}]}}";
		Param header = new Param().append("client", "4").append("imei", null);
		Object result = await(new CyverenProtocol(context, host + "/pad/tags", new Param().append("user_id", null)
				.append("keyword", "鸡 蛋&"), header, true, 2), TagItemList.class);

		TagItemList tags = (TagItemList) result;
		assertEquals("红烧肉", tags.tags.get(0).text);
		assertEquals("7", tags.tags.get(0).id);
		Map<String, String> sent = form(body);
		assertEquals("鸡 蛋&", sent.get("keyword"));
		assertEquals("", sent.get("user_id"));
		assertEquals(Tools.MD5encode("/pad/tags" + sent.get("sign_ran")), sent.get("code"));
		assertEquals("4", headers.get("client"));
	}

	@Test
	public void refusalIsAWebAPIExceptionAndADeadServerAnIOExceptionUnlessTheReadWasKept() throws Exception {
		answer = "{\"state\":\"fail\",\"message\":\"密码错误\"}";
		Object refused = await(new CyverenProtocol(context, host + "/user/signin", new Param(), null, true, 0),
				TagItemList.class);
		assertTrue(refused instanceof WebAPIException);
		assertEquals("密码错误", ((Exception) refused).getMessage());

		answer = "{\"state\":\"success\",\"result\":{\"tags\":[{\"id\":\"1\",\"type\":1,\"text\":\"土豆\"}]}}";
		assertTrue(await(new CyverenProtocol(context, host + "/pad/tags", new Param(), null, true, 2),
				TagItemList.class) instanceof TagItemList);
		server.stop(0);

		Object kept = await(new CyverenProtocol(context, host + "/pad/tags", new Param(), null, true, 2),
				TagItemList.class);
		assertEquals("土豆", ((TagItemList) kept).tags.get(0).text);
		Object dead = await(new CyverenProtocol(context, host + "/user/signin", new Param(), null, true, 0),
				TagItemList.class);
		assertTrue(dead instanceof IOException);
	}

	@Test
	public void uploadCarriesItsFieldsAndFile() throws Exception {
		answer = "{\"state\":\"success\",\"result\":{\"user_photo\":\"http://x/p.png\"}}";
		List<FormFile> files = new ArrayList<FormFile>();
		files.add(new ImageItem("me.png", new byte[] { 1, 2, 3 }, "user_photo"));
		Object result = await(new CyverenUploadProtocol(context, host + "/user/uploadUserPhoto",
				new Param().append("nick", "小明"), null, files, true, 0), UploadPicBean.class);

		assertEquals("http://x/p.png", ((UploadPicBean) result).user_photo);
		assertTrue(headers.get("content-type").startsWith("multipart/form-data; boundary="));
		assertTrue(body.contains("name=\"nick\"\r\n\r\n小明\r\n"));
		assertTrue(body.contains("name=\"user_photo\";filename=\"me.png\""));
		assertTrue(body.contains("\u0001\u0002\u0003\r\n--"));
	}

	@Test
	public void imageIsKeptAtItsCachePath() throws Exception {
		server.removeContext("/");
		java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
		final byte[] png = image.toByteArray();
		server.createContext("/img", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		String url = host + "/img/170_1.png";
		final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(1);
		ImageCacheProtocol protocol = new ImageCacheProtocol(context, url);
		protocol.startTrans(new ImageCacheProtocol.Reciever() {
			public void onProgress(String url, int progress) {
			}

			public void onException(String url, Exception e) {
				queue.add(e);
			}

			public void onRecieve(String url, android.graphics.Bitmap bitmap) {
				queue.add(bitmap);
			}
		});
		assertTrue(queue.poll(10, TimeUnit.SECONDS) instanceof android.graphics.Bitmap);
		assertTrue(java.util.Arrays.equals(png, Files.readAllBytes(new File(protocol.getCachePath(context, url)).toPath())));
	}

	@Test
	public void reflectionFillsPublicFieldsFromJson() throws Exception {
		CommentList.Comment comment = new CommentList.Comment();
		ReflectionFactory.fillProperty(new JSONObject("{\"id\":\"12\",\"author_nick\":\"豆豆\",\"content\":\"好吃\",\"unknown\":1}"),
				comment);
		assertEquals(12, comment.id);
		assertEquals("豆豆", comment.author_nick);
		assertEquals("好吃", comment.content);
	}

	@Test
	public void listAsksForOnePageAtTheEnd() {
		final int[] requests = new int[1];
		AutoLoadListScrollListener listener = new AutoLoadListScrollListener() {
			@Override
			public void request() {
				requests[0]++;
			}
		};
		listener.setFlag(true);
		listener.onScroll(null, 0, 10, 30);
		assertEquals(0, requests[0]);
		listener.onScroll(null, 20, 10, 30);
		listener.onScroll(null, 20, 10, 30);
		assertEquals(1, requests[0]);
	}
}

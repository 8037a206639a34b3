// Stands in for the app's recipe JSON web API (HOST in the manifest), from stubs/data and memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static stubserver.Json.obj;

@SuppressWarnings("unchecked")
public class RecipeServer {

	private static RecipeServer running;

	private final HttpServer http;
	private final ExecutorService pool;
	private final Map<String, Object> data;
	private final List<Map<String, Object>> recipes;
	private final List<Map<String, Object>> magazines;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Integer> binds = new HashMap<String, Integer>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<String[]> feedbacks = new ArrayList<String[]>();
	private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	private final Map<String, String> photoTypes = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private int nextUser = 100, nextComment = 1;

	static class User {
		int id, gender;
		String email, password, nick, photo, location = "", sign = "";
		List<Integer> favs = new ArrayList<Integer>();
	}

	static class Comment {
		int id, recipe, parent, type, author;
		String nick, content, time;
	}

	static class Refusal extends RuntimeException {
		Refusal(String message) {
			super(message);
		}
	}

	static class Req {
		String host;
		String[] seg;
		Map<String, String> p = new HashMap<String, String>();
		String fileName, fileType;
		byte[] file;

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		int seg(int i) {
			return Integer.parseInt(seg[i]);
		}
	}

	public static synchronized RecipeServer start(int port) {
		try {
			if (running == null)
				running = new RecipeServer(port);
			return running;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("stub recipe server on http://127.0.0.1:" + port);
	}

	private RecipeServer(int port) throws IOException {
		String dir = System.getProperty("stubserver.data", "stubs/data");
		data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(dir, "recipes.json").toPath()),
				StandardCharsets.UTF_8));
		recipes = (List<Map<String, Object>>) data.get("recipes");
		magazines = (List<Map<String, Object>>) data.get("magazines");
		for (Map<String, Object> m : (List<Map<String, Object>>) data.get("users")) {
			User u = new User();
			u.id = num(m.get("user_id"));
			u.email = (String) m.get("email");
			u.password = (String) m.get("password");
			u.nick = (String) m.get("nick");
			u.gender = num(m.get("gender"));
			u.location = (String) m.get("location");
			users.put(u.id, u);
		}
		for (Map<String, Object> m : (List<Map<String, Object>>) data.get("comments")) {
			Comment c = new Comment();
			c.id = nextComment++;
			c.recipe = num(m.get("recipe"));
			c.author = num(m.get("author_id"));
			c.nick = (String) m.get("author_nick");
			c.content = (String) m.get("content");
			c.time = (String) m.get("time");
			comments.add(c);
		}
		pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "stub-recipe-server");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public synchronized void stop() {
		http.stop(0);
		pool.shutdownNow();
		synchronized (RecipeServer.class) {
			if (running == this)
				running = null;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/img/")) {
				image(ex, path);
				return;
			}
			Req r = new Req();
			r.host = ex.getRequestHeaders().getFirst("Host");
			r.seg = path.split("/");
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/"))
				multipart(r, body, type);
			else
				form(r, new String(body, StandardCharsets.ISO_8859_1));
			Object result;
			try {
				if (!md5(path + r.p.get("sign_ran")).equals(r.p.get("code")))
					throw new Refusal("签名错误");
				synchronized (this) {
					result = route(path.replaceAll("/+$", ""), r);
				}
			} catch (RuntimeException e) {
				send(ex, 200, "application/json; charset=utf-8", fail(e instanceof Refusal ? e.getMessage() : "请求参数错误"));
				return;
			}
			if (result == null)
				send(ex, 404, "application/json; charset=utf-8", fail("接口不存在"));
			else
				send(ex, 200, "application/json; charset=utf-8",
						Json.write(obj("state", "success", "result", result)).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		} finally {
			ex.close();
		}
	}

	private static byte[] fail(String message) {
		return Json.write(obj("state", "fail", "message", message)).getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void form(Req r, String body) {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				r.p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void multipart(Req r, byte[] body, String type) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!bm.find())
			return;
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
			int he = part.indexOf("\r\n\r\n");
			if (he < 0)
				continue;
			String head = part.substring(0, he), value = part.substring(he + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
			if (!name.find())
				continue;
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (file.find()) {
				Matcher ct = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(head);
				r.fileName = file.group(1);
				r.fileType = ct.find() ? ct.group(1) : "application/octet-stream";
				r.file = value.getBytes(StandardCharsets.ISO_8859_1);
			} else {
				r.p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int num(Object o) {
		return o == null ? 0 : ((Number) o).intValue();
	}

	private Object route(String path, Req r) {
		switch (r.seg.length < 3 ? path : "/" + r.seg[1] + "/" + r.seg[2]) {
		case "/pad/tags":
			return obj("tags", data.get("tags"));
		case "/pad/active": {
			BigInteger n = new BigInteger(md5(r.get("imei") + "|" + r.get("mac") + "|" + r.get("device")), 16);
			return String.format("%012d", n.mod(BigInteger.TEN.pow(12)));
		}
		case "/pad/chkUpgrade": {
			String latest = (String) data.get("latest_version"), v = r.get("version").replaceAll("\\D", "");
			int n = Math.max(latest.length(), v.length());
			if ((v + "0".repeat(n - v.length())).compareTo(latest + "0".repeat(n - latest.length())) >= 0)
				throw new Refusal("已经是最新版本了");
			return obj("url", data.get("update_url"), "changelog", data.get("changelog"));
		}
		case "/app/basic": {
			User u = users.get(parse(r.get("user_id")));
			return obj("sign", obj("validate", u != null && !u.sign.isEmpty() && u.sign.equals(r.get("sign_code"))));
		}
		case "/recipe/keyword": {
			List<String> terms = ingredientTerms(r.get("keyword"));
			return recipeList(r, 3, m -> {
				for (String t : terms) {
					if (((String) m.get("title")).contains(t))
						return true;
					for (String k : new String[] { "major", "minor" })
						for (List<String> i : (List<List<String>>) m.get(k))
							if (i.get(0).contains(t))
								return true;
				}
				return false;
			});
		}
		case "/recipe/search": {
			String k = r.get("keyword");
			if (k.isEmpty())
				throw new Refusal("请输入关键字");
			return recipeList(r, 3, m -> Json.write(Arrays.asList(m.get("title"), m.get("major"), m.get("minor"),
					m.get("tags"))).contains(k));
		}
		case "/recipe/tagsearch":
			return recipeList(r, 3, m -> ((List<String>) m.get("tags")).contains(r.get("tag")));
		case "/recipe/ingredientscatalog":
			return data.get("ingredients");
		case "/recipe/catetags": {
			Object tags = ((Map<String, Object>) data.get("catalogs")).get(r.seg[3]);
			if (tags == null)
				throw new Refusal("分类不存在");
			return obj("tags", tags);
		}
		case "/recipe/detail": {
			User u = users.get(parse(r.get("user_id")));
			if (u == null)
				u = users.get(parse(r.get("author_id")));
			return obj("recipe", recipeJson(recipe(r.seg(3)), r.host, u));
		}
		case "/recipe/flatcomments": {
			int id = num(recipe(r.seg(3)).get("cook_id"));
			List<Object> list = new ArrayList<Object>();
			for (Comment c : comments)
				if (c.recipe == id)
					list.add(commentJson(c, r.host));
			return obj("comments", page(list, r.seg(4), r.seg(5)));
		}
		case "/user/signup": {
			User u = newUser(r);
			return obj("userid", "" + u.id);
		}
		case "/user/signin": {
			User u = byEmail(r.get("email"));
			if (u == null || !u.password.equals(r.p.get("password")))
				throw new Refusal("邮箱或密码错误");
			return login(u, r.host);
		}
		case "/user/info": {
			User u = users.get(parse(r.seg[3]));
			if (u == null)
				throw new Refusal("用户不存在");
			return obj("user", userJson(u, r.host));
		}
		case "/user/addFeedback":
			if (r.get("comment").isEmpty())
				throw new Refusal("请填写意见");
			if (r.get("email").isEmpty())
				throw new Refusal("请填写联系方式");
			feedbacks.add(new String[] { r.get("user_id"), r.get("email"), r.get("comment") });
			return "感谢您的反馈";
		case "/user/uploadUserPhoto": {
			User u = users.get(parse(r.get("userid")));
			if (u == null)
				u = user(r.get("user_id"));
			if (!r.get("nick").isEmpty())
				u.nick = r.get("nick");
			if (!r.get("gender").isEmpty())
				u.gender = parse(r.get("gender"));
			if (r.file != null) {
				String ext = r.fileName.contains(".") ? r.fileName.substring(r.fileName.lastIndexOf('.')) : ".png";
				u.photo = "/img/user/u" + u.id + "_" + (photos.size() + 1) + ext.toLowerCase();
				photos.put(u.photo, r.file);
				photoTypes.put(u.photo, r.fileType);
			}
			return obj("user_photo", photo(u, r.host));
		}
		case "/user/addCollect": {
			User u = user(r.p.containsKey("userid") ? r.get("userid") : r.get("user_id"));
			int id = num(recipe(parse(r.get("recipe_id"))).get("cook_id"));
			if (u.favs.contains(id))
				throw new Refusal("已经收藏过了");
			u.favs.add(0, id);
			return "收藏成功";
		}
		case "/user/cancelCollect": {
			User u = user(r.p.containsKey("userid") ? r.get("userid") : r.get("user_id"));
			if (!u.favs.remove(Integer.valueOf(parse(r.get("recipe_id")))))
				throw new Refusal("还没有收藏这个菜谱");
			return "取消收藏成功";
		}
		case "/user/favorites": {
			User u = user(r.seg[3]), asker = users.get(parse(r.get("user_id")));
			List<Object> list = new ArrayList<Object>();
			for (int id : u.favs)
				list.add(recipeJson(recipe(id), r.host, asker));
			return obj("recipes", page(list, r.seg(4), r.seg(5)));
		}
		case "/user/addrecipecomment": {
			User u = user(r.get("user_id"));
			if (r.get("content").isEmpty())
				throw new Refusal("请输入评论内容");
			Comment c = new Comment();
			c.recipe = num(recipe(parse(r.get("recipe_id"))).get("cook_id"));
			c.id = nextComment++;
			c.author = u.id;
			c.nick = u.nick;
			c.content = r.get("content");
			c.type = parse(r.get("type"));
			c.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			Comment parent = comment(parse(r.get("post_id")));
			c.parent = parent == null ? 0 : parent.parent == 0 ? parent.id : parent.parent;
			comments.add(c);
			return "" + c.id;
		}
		case "/user/delrecipecomment": {
			User u = user(r.get("user_id"));
			Comment c = comment(parse(r.get("comment_id")));
			if (c == null)
				throw new Refusal("评论不存在");
			if (c.author != u.id)
				throw new Refusal("只能删除自己的评论");
			comments.remove(c);
			return "删除成功";
		}
		case "/user/checkauid":
		case "/user/sinaSignIn": {
			Integer id = binds.get(bindKey(r));
			if (id == null || !users.containsKey(id))
				throw new Refusal("该帐号尚未绑定");
			return login(users.get(id), r.host);
		}
		case "/user/bindoldaccount": {
			String key = bindKey(r);
			User u = byEmail(r.get("email"));
			if (u == null || !u.password.equals(r.p.get("password")))
				throw new Refusal("邮箱或密码错误");
			binds.put(key, u.id);
			return login(u, r.host);
		}
		case "/user/bindnewaccount": {
			String key = bindKey(r);
			User u = newUser(r);
			if (r.get("user_photo").startsWith("http"))
				u.photo = r.get("user_photo");
			u.location = r.get("location");
			binds.put(key, u.id);
			return login(u, r.host);
		}
		case "/user/unbindsocial": {
			User u = user(r.get("user_id"));
			String key = bindKey(r);
			if (!Integer.valueOf(u.id).equals(binds.get(key)))
				throw new Refusal("该帐号未绑定");
			binds.remove(key);
			return "解绑成功";
		}
		case "/ekan/featured": {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> m : magazines)
				list.add(obj("id", m.get("id"), "title", m.get("title"), "thumb", "http://" + r.host + "/img/ekan/"
						+ m.get("id") + ".png", "excerpt", m.get("excerpt"), "publish_time", m.get("publish_time")));
			return obj("EKan", page(list, r.seg(3), r.seg(4)));
		}
		case "/ekan/topic": {
			for (int i = 0; i < magazines.size(); i++) {
				Map<String, Object> m = magazines.get(i);
				if (num(m.get("id")) != r.seg(3))
					continue;
				String html = "<html><body><h2>" + m.get("title") + "</h2><p>" + m.get("publish_time")
						+ "</p><img src=\"http://" + r.host + "/img/ekan/600_" + m.get("id") + ".png\"/><p>"
						+ m.get("content") + "</p></body></html>";
				return obj("Ekan", obj("blog_id", m.get("id"), "cate_id", m.get("cate_id"), "title", m.get("title"),
						"content", html, "prev", i == 0 ? 0 : magazines.get(i - 1).get("id"), "next",
						i == magazines.size() - 1 ? 0 : magazines.get(i + 1).get("id")));
			}
			throw new Refusal("文章不存在");
		}
		}
		return null;
	}

	private static int parse(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private User user(String id) {
		User u = users.get(parse(id));
		if (u == null)
			throw new Refusal("请先登录");
		return u;
	}

	private User byEmail(String email) {
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	private User newUser(Req r) {
		if (r.get("email").isEmpty() || !r.get("email").contains("@"))
			throw new Refusal("请输入正确的邮箱");
		if (r.get("password").isEmpty())
			throw new Refusal("请输入密码");
		if (r.get("nick").isEmpty())
			throw new Refusal("请输入昵称");
		if (byEmail(r.get("email")) != null)
			throw new Refusal("该邮箱已被注册");
		User u = new User();
		u.id = nextUser++;
		u.email = r.get("email");
		u.password = r.p.get("password");
		u.nick = r.get("nick");
		u.gender = Math.max(parse(r.get("gender")), 0);
		users.put(u.id, u);
		return u;
	}

	private static String bindKey(Req r) {
		if (!Arrays.asList("1", "2", "3", "5").contains(r.get("channel")))
			throw new Refusal("不支持的帐号类型");
		if (r.get("auid").isEmpty() || r.get("auid").equals("null"))
			throw new Refusal("授权信息无效，请重新授权");
		return r.get("channel") + ":" + r.get("auid");
	}

	private Object login(User u, String host) {
		u.sign = new BigInteger(128, random).toString(16);
		Map<String, Object> m = userJson(u, host);
		m.put("email", u.email);
		m.put("sign", u.sign);
		return obj("user", m);
	}

	private Map<String, Object> userJson(User u, String host) {
		return obj("user_id", "" + u.id, "nick", u.nick, "gender", u.gender, "user_photo", photo(u, host), "location",
				u.location, "verified", 0, "setted_email", 1, "favorites_count", u.favs.size(), "recipes_count", 0,
				"diaries_count", 0, "following_count", 0, "followers_count", 0);
	}

	private static String photo(User u, String host) {
		if (u.photo == null)
			return "http://" + host + "/img/user/" + u.id + ".png";
		return u.photo.startsWith("http") ? u.photo : "http://" + host + u.photo;
	}

	private Comment comment(int id) {
		for (Comment c : comments)
			if (c.id == id)
				return c;
		return null;
	}

	private Map<String, Object> recipe(int id) {
		for (Map<String, Object> m : recipes)
			if (num(m.get("cook_id")) == id)
				return m;
		throw new Refusal("菜谱不存在");
	}

	private List<String> ingredientTerms(String keyword) {
		List<String> terms = new ArrayList<String>();
		if (keyword.isEmpty())
			throw new Refusal("请输入关键字");
		terms.add(keyword);
		for (Map<String, Object> g : (List<Map<String, Object>>) data.get("ingredients"))
			for (Map<String, Object> c : (List<Map<String, Object>>) g.get("catalogs"))
				if (keyword.equals(c.get("catalog")))
					terms.addAll((List<String>) c.get("children"));
		return terms;
	}

	private Object recipeList(Req r, int at, java.util.function.Predicate<Map<String, Object>> match) {
		User asker = users.get(parse(r.get("user_id")));
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> m : recipes)
			if (match.test(m))
				list.add(m);
		list = page(list, r.seg(at), r.seg(at + 1));
		for (int i = 0; i < list.size(); i++)
			list.set(i, recipeJson((Map<String, Object>) list.get(i), r.host, asker));
		return obj("recipes", list);
	}

	private static List<Object> page(List<Object> list, int offset, int count) {
		int from = Math.min(Math.max(offset, 0), list.size());
		return new ArrayList<Object>(list.subList(from, Math.min(list.size(), from + Math.max(count, 0))));
	}

	private Map<String, Object> recipeJson(Map<String, Object> m, String host, User asker) {
		int id = num(m.get("cook_id")), favs = 0, count = 0;
		for (User u : users.values())
			favs += u.favs.contains(id) ? 1 : 0;
		for (Comment c : comments)
			count += c.recipe == id ? 1 : 0;
		Map<String, Object> out = obj("cook_id", id, "title", m.get("title"), "author", m.get("author"), "author_id",
				"" + m.get("author_id"), "author_photo", "http://" + host + "/img/user/" + m.get("author_id") + ".png",
				"author_verified", 0, "image", "http://" + host + "/img/recipe/170_" + id + ".png");
		for (String k : new String[] { "create_time", "cook_time", "cook_difficulty", "clicks", "cookstory", "tips" })
			out.put(k, m.get(k));
		out.put("favo_counts", num(m.get("favo_counts")) + favs);
		out.put("comments_count", count);
		out.put("collect_status", asker != null && asker.favs.contains(id) ? 1 : 0);
		for (String k : new String[] { "major", "minor" }) {
			List<Object> l = new ArrayList<Object>();
			for (List<String> i : (List<List<String>>) m.get(k))
				l.add(obj("title", i.get(0), "note", i.get(1)));
			out.put(k, l);
		}
		List<Object> steps = new ArrayList<Object>(), tags = new ArrayList<Object>();
		List<String> s = (List<String>) m.get("steps");
		for (int i = 0; i < s.size(); i++)
			steps.add(obj("position", i + 1, "content", s.get(i), "image", "http://" + host + "/img/step/" + id + "-"
					+ (i + 1) + ".png"));
		for (String t : (List<String>) m.get("tags"))
			tags.add(obj("text", t));
		out.put("cookstep", steps);
		out.put("tags", tags);
		return out;
	}

	private Map<String, Object> commentJson(Comment c, String host) {
		User u = users.get(c.author);
		return obj("id", c.id, "type", c.type, "parentId", c.parent, "author_id", c.author, "author_nick",
				u != null ? u.nick : c.nick, "user_photo", u != null ? photo(u, host) : "http://" + host + "/img/user/"
						+ c.author + ".png", "content", c.content, "time", c.time, "author_verified", 0, "replys",
				new ArrayList<Object>());
	}

	private void image(HttpExchange ex, String path) throws IOException {
		Matcher m = Pattern.compile("^(/img/[^/]+/)(?:(\\d+)_)?(.+)$").matcher(path);
		if (!m.matches()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String base = m.group(1) + m.group(3);
		byte[] up;
		String type;
		synchronized (this) {
			up = photos.get(base);
			type = photoTypes.get(base);
		}
		if (up != null) {
			send(ex, 200, type, up);
			return;
		}
		int size = m.group(2) == null ? 480 : Math.min(Math.max(Integer.parseInt(m.group(2)), 16), 800);
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((base.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}
}

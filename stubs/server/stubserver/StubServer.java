package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the app's servers (its API, the captcha and SMS gateway, the file, video and
 * update hosts, the ID card OCR service and the back office that reviews contracts): every path
 * the app calls on one port, state in memory, accounts, address rows, notice and update config
 * from data.json beside this file. Captchas and SMS codes are printed on the console.
 * Start: java stubserver.StubServer [port] (default 16602); the app takes -Defamily.server=http://127.0.0.1:port.
 */
public class StubServer {
    public static final String CHECK_CODE = "YOUR_CHECK_CODE";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String[] SYS = {"", "远程盛旺管理系统", "店铺管理系统"}, SYS_EN = {"", "remote management system", "shop management system"};
    static final String[] NODES = {"", "解除合同承诺函", "退还原合同", "退还创富机", "签订新合同"}, FIRST = {"", "解除合同承诺函", "未签合同声明", "合同遗失声明"};
    static final String[][] TEMPLATES = {{"遗失合同声明", "Yishi Hetong Shengming (statement: contract lost)"},
            {"未签合同声明", "Weiqian Hetong Shengming (statement: contract never signed)"},
            {"解除合同承诺函", "Jiechu Hetong Chengnuohan (undertaking: end the contract)"}};
    /** Each API path and the fields its sign joins, in the callers' order, before CheckCode. */
    static final Map<String, String[]> SIGNS = new HashMap<>();
    /** PDFBox's notes on font fallbacks kept off the console. */
    static final java.util.logging.Logger PDFBOX_LOG = java.util.logging.Logger.getLogger("org.apache.pdfbox");

    static {
        String[] s = {"register:username pwd", "checkUserCard:username cardPositive cardBack uid token",
                "subMobile:uid mobile username smsCode token", "faceSwiping:uid userName realName isFaceSwiping AnnexesFile token",
                "Login:username pwd", "CheckMobile:mobile", "SmsLogin:mobile smsCode", "GetUserMobile:username",
                "CheckSms:username mobile smsCode token", "BackPwd:uid username pwd token", "GetBindingUser:uid username sysType token",
                "AddBusinessUser:uid sysType username bUserName pwd paypwd userphone token", "GetSignHome:bid username token",
                "ContractFirstNode:uid username bid bUserName sysType contractStatus token",
                "ContractNode:cid username contractStatus expressNo token", "GetDataItem:data username token",
                "GetNewContract:bid username token", "ContractSignNode:cid username bid token", "GetSignNewContract:cid username token"};
        for (String e : s) SIGNS.put("/PalmarEFamily/API/" + e.split(":")[0], e.split(":")[1].split(" "));
        SIGNS.put("/Api/SendCode", new String[]{"Phone", "ValidCode", "token"});
        SIGNS.put("/Api/PostFiles", new String[]{"token"});
    }

    public static class User {
        public String uid, username, pwd, mobile = "", realName = "", cardPositive = "", cardBack = "", annexesFile = "", createDt;
        public boolean active;
    }

    public static class Node {
        public String IsComp = "0", IsBack = "0", B_ID, C_ID, BUserName, NodeName, AuditingUserName = "", AuditingDt = "", Remarks = "",
                U_ID, CreateDt, UpDt, ExpressCompany = "", ExpressNo = "", SysType;
        public int NodeCode, AuditingStatus, InstanceStatus, ContractStatus;
        public transient List<Map<String, String>> att = new ArrayList<>();
    }

    static class Bind {
        String B_ID, UserName, B_UserName, U_ID, Mobile, CreateDt, UserCreateDt, UserType;
        int Status = 1;
    }

    static class Contract {
        String cid, signed = "";
        Bind b;
        int status;
        List<Node> nodes = new ArrayList<>();
    }

    static class Account {
        String sysType, username, pwd, paypwd, phone;
    }

    static class Data {
        List<Account> accounts;
        Map<String, List<Map<String, String>>> dictionary;
        String notice;
        Map<String, JsonObject> update;
    }

    static class Tok {
        String kind, uid;
        boolean checked;
    }

    static class Refuse extends RuntimeException {
        final int code;

        Refuse(int code, String info) {
            super(info);
            this.code = code;
        }
    }

    private final Data data;
    private final List<User> users = new ArrayList<>();
    private final List<Bind> binds = new ArrayList<>();
    private final List<Contract> contracts = new ArrayList<>();
    private final Map<String, Tok> tokens = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>(), sms = new HashMap<>(), lastCaptcha = new HashMap<>(), lastSms = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Random random = new Random();
    private HttpServer http;
    private int seq;

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 16602);
        System.out.println("stub server on http://127.0.0.1:" + s.getPort() + "  (start the app with -Defamily.server=http://127.0.0.1:" + s.getPort() + ")");
        Thread.currentThread().join();
    }

    /** Starts a server on that port of the loopback address (0: a free one). */
    public static StubServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        PDFBOX_LOG.setLevel(java.util.logging.Level.SEVERE);
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    StubServer() throws IOException {
        data = GSON.fromJson(new InputStreamReader(StubServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8), Data.class);
        for (String[] t : TEMPLATES)
            files.put("/files/" + t[0] + ".pdf", Docs.pdf(new String[][]{{t[0], t[1]},
                    {"", "file: " + URLEncoder.encode(t[0], "UTF-8") + ".pdf"},
                    {"姓名：__________  身份证号：____________________", "Name: __________  ID No.: ____________________"},
                    {"签名：__________  日期：__________", "Signature: __________  Date: __________"}}, null));
        for (JsonObject u : data.update.values()) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(o)) {
                z.putNextEntry(new ZipEntry("version.txt"));
                z.write((u.get("App_name").getAsString() + " " + u.get("App_vesion")).getBytes(StandardCharsets.UTF_8));
            }
            files.put(u.get("App_url").getAsString(), o.toByteArray());
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String lastCaptcha(String phone) {
        return lastCaptcha.get(phone);
    }

    public synchronized String lastSms(String phone) {
        return lastSms.get(phone);
    }

    /** Ends the login of that token, as its expiry does: calls with it then answer 401. */
    public synchronized void expire(String token) {
        tokens.remove(token);
    }

    /** The user registered with that ID number, or null. */
    public synchronized User user(String username) {
        return byName(username);
    }

    /** The nodes of the contract of the bound account with that name (empty before step 1). */
    public synchronized List<Node> nodes(String bUserName) {
        for (Contract c : contracts) if (c.b.B_UserName.equals(bUserName)) return new ArrayList<>(c.nodes);
        return new ArrayList<>();
    }

    private synchronized void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Object ans;
        try {
            Req r = new Req(x);
            byte[] file = files.get(path);
            if (file != null) {
                send(x, type(path), file);
                return;
            }
            String[] signed = SIGNS.get(path);
            if (signed != null) {
                StringBuilder b = new StringBuilder();
                for (String f : signed) b.append(r.p(f));
                need(md5(b + CHECK_CODE).equals(r.p("sign")), 403, "签名错误，请求被拒绝");
            }
            if (path.equals("/CodeImg/SecurityCode.aspx")) {
                String phone = r.p("Phone"), code = "";
                need(md5(phone + CHECK_CODE).equals(r.p("Key")), 403, "签名错误，请求被拒绝");
                for (int i = 0; i < 4; i++) code += "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(random.nextInt(32));
                captchas.put(phone, code);
                lastCaptcha.put(phone, code);
                System.out.println("[stub] captcha for " + phone + ": " + code);
                send(x, "image/png", Docs.captcha(code));
                return;
            }
            ans = answer(path, r);
        } catch (Refuse e) {
            ans = ok(e.code, e.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            ans = ok(500, "服务器错误：" + e, null);
        }
        send(x, "application/json; charset=utf-8", GSON.toJson(ans).getBytes(StandardCharsets.UTF_8));
    }

    private Object answer(String path, Req r) throws Exception {
        User u;
        Bind b;
        Contract c;
        Node n;
        String s;
        switch (path.replace("/PalmarEFamily/API/", "")) {
            case "register":
                need(!r.p("username").isEmpty() && !r.p("pwd").isEmpty(), "身份证号和密码不能为空");
                u = byName(r.p("username"));
                need(u == null || !u.active, "该身份证号已注册");
                if (u == null) {
                    u = new User();
                    u.uid = String.valueOf(10001 + users.size());
                    u.username = r.p("username");
                    u.createDt = now();
                    users.add(u);
                }
                u.pwd = r.p("pwd");
                return ok(200, "注册成功，请上传身份证", map("token", issue("reg", u), "uid", u.uid));
            case "/Api/PostFiles":
                tok(r, "reg", "login");
                return ok(200, "上传成功", store(r, "image"));
            case "checkUserCard":
                u = pending(r);
                need(stored(r.p("cardPositive")) && stored(r.p("cardBack")), "请先上传身份证正反面");
                u.cardPositive = r.p("cardPositive");
                u.cardBack = r.p("cardBack");
                return ok(200, "身份证已提交", null);
            case "/Api/SendCode":
                s = r.p("Phone");
                if (!r.p("token").isEmpty()) {
                    Tok k = tok(r, "reg", "reset");
                    need(k.kind.equals("reg") || byUid(k.uid).mobile.equals(s), 401, "登录信息与账号不符，请重新登录");
                }
                String cap = captchas.remove(s);
                need(cap != null && cap.equalsIgnoreCase(r.p("ValidCode")), "图形验证码错误，请重新输入");
                String code = String.format("%06d", random.nextInt(1000000));
                sms.put(s, code);
                lastSms.put(s, code);
                System.out.println("[stub] SMS code for " + s + ": " + code);
                return ok(200, "验证码已发送", null);
            case "subMobile":
                u = pending(r);
                s = r.p("mobile");
                for (User o : users) need(o == u || !s.equals(o.mobile), "该手机号已被绑定");
                smsOk(s, r.p("smsCode"));
                u.mobile = s;
                return ok(200, "手机号绑定成功", null);
            case "faceSwiping":
                u = pending(r);
                need(!u.cardPositive.isEmpty() && !u.mobile.isEmpty(), "请先完成身份证上传和手机绑定");
                need(r.p("isFaceSwiping").equals("1"), "人脸识别未通过，请重新验证");
                need(!r.p("realName").isEmpty(), "姓名不能为空");
                u.realName = r.p("realName");
                u.annexesFile = r.p("AnnexesFile");
                u.active = true;
                return ok(200, "注册成功，请登录", null);
            case "Login":
                u = byName(r.p("username"));
                need(u != null && u.pwd.equals(r.p("pwd")), "身份证号或密码错误");
                need(u.active, "该账号尚未完成注册认证");
                return login(u);
            case "CheckMobile":
                need(byMobile(r.p("mobile")) != null, "该手机号未注册");
                return ok(200, "手机号已注册", null);
            case "SmsLogin":
                u = byMobile(r.p("mobile"));
                need(u != null, "该手机号未注册");
                smsOk(u.mobile, r.p("smsCode"));
                return login(u);
            case "GetUserMobile":
                u = byName(r.p("username"));
                need(u != null && u.active, "该身份证号未注册");
                return ok(200, "获取成功", map("uid", u.uid, "mobile", u.mobile, "token", issue("reset", u)));
            case "CheckSms":
                u = owner(r, "reset");
                need(u.mobile.equals(r.p("mobile")), "手机号与账号不符");
                smsOk(u.mobile, r.p("smsCode"));
                tokens.get(r.p("token")).checked = true;
                return ok(200, "验证成功", null);
            case "BackPwd":
                u = owner(r, "reset");
                need(tokens.get(r.p("token")).checked, "请先完成短信验证");
                need(!r.p("pwd").isEmpty(), "密码不能为空");
                u.pwd = r.p("pwd");
                tokens.remove(r.p("token"));
                return ok(200, "密码重置成功", null);
            case "/Api/GetNotice":
                return ok(200, "获取成功", map("content", data.notice));
            case "GetBindingUser":
                u = owner(r, "login");
                List<Bind> list = new ArrayList<>();
                for (Bind o : binds) if (o.U_ID.equals(u.uid) && o.UserType.equals(r.p("sysType"))) list.add(o);
                return ok(200, "获取成功", list);
            case "AddBusinessUser":
                u = owner(r, "login");
                Account a = null;
                for (Account o : data.accounts)
                    if (o.sysType.equals(r.p("sysType")) && o.username.equals(r.p("bUserName"))) a = o;
                need(a != null && a.pwd.equals(r.p("pwd")), "账户名或密码错误");
                need(a.paypwd.equals(r.p("paypwd")), "支付密码错误");
                for (Bind o : binds) need(!o.UserType.equals(a.sysType) || !o.B_UserName.equals(a.username), "该账户已被绑定");
                b = new Bind();
                b.B_ID = String.valueOf(binds.size() + 1);
                b.UserName = u.username;
                b.B_UserName = a.username;
                b.U_ID = u.uid;
                b.Mobile = a.phone;
                b.CreateDt = now();
                b.UserCreateDt = u.createDt;
                b.UserType = a.sysType;
                binds.add(b);
                return ok(200, "绑定成功", null);
            case "GetSignHome":
                bind(owner(r, "login"), r.p("bid"));
                c = contractOf(r.p("bid"));
                return ok(200, "获取成功", c == null ? new ArrayList<Node>() : c.nodes);
            case "ContractFirstNode":
                b = bind(owner(r, "login"), r.p("bid"));
                need(b.B_UserName.equals(r.p("bUserName")) && b.UserType.equals(r.p("sysType")), "账户信息不符");
                int cs = status(r, 1, 3);
                c = contractOf(b.B_ID);
                if (c == null) {
                    c = new Contract();
                    c.cid = "C" + (contracts.size() + 1);
                    c.b = b;
                    c.status = cs;
                    contracts.add(c);
                    open(c, 1);
                }
                n = node(c, 1);
                need(n.AuditingStatus == 0 || n.AuditingStatus == 2, "该步骤已提交，请等待审核");
                n.NodeName = FIRST[cs];
                submit(c, n, cs, r);
                return ok(200, "提交成功，请等待审核", null);
            case "ContractNode":
                c = contract(owner(r, "login"), r.p("cid"));
                cs = status(r, 4, 6);
                need(cs != 5, "合同状态错误：5");
                n = node(c, 2); // 4 sends node 2 while it is open, else node 3 (the machine)
                n = cs == 6 ? node(c, 4) : n != null && (n.AuditingStatus == 0 || n.AuditingStatus == 2) ? n : node(c, 3);
                need(n != null && (n.AuditingStatus == 0 || n.AuditingStatus == 2), "该步骤当前不能提交");
                need(cs != 6 || !c.signed.isEmpty(), "请先签署新合同");
                n.ExpressNo = r.p("expressNo");
                n.ExpressCompany = r.p("expressCompany");
                submit(c, n, cs, r);
                return ok(200, "提交成功，请等待审核", null);
            case "GetDataItem":
                owner(r, "login");
                List<Map<String, String>> rows = data.dictionary.get(r.p("data"));
                need(rows != null, "没有该数据字典");
                return ok(200, "获取成功", rows);
            case "GetNewContract":
                u = owner(r, "login");
                b = bind(u, r.p("bid"));
                c = contractOf(b.B_ID);
                return ok(200, "获取成功", map("url", store(r, ".pdf", Docs.pdf(contractLines(u, b, c == null ? "" : c.cid, null), null))));
            case "ContractSignNode":
                u = owner(r, "login");
                c = contract(u, r.p("cid"));
                need(c.b.B_ID.equals(r.p("bid")), "合同与账户不符");
                n = node(c, 4);
                need(n != null && (n.AuditingStatus == 0 || n.AuditingStatus == 2), "该步骤当前不能签署");
                BufferedImage sign = null;
                for (Map<String, String> f : atts(r)) {
                    byte[] bytes = files.get(pathOf(f.get("AttUrl")));
                    BufferedImage im = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
                    if (im != null) sign = im;
                }
                need(sign != null, "没有找到签名图片");
                c.signed = store(r, ".pdf", Docs.pdf(contractLines(u, c.b, c.cid, now()), sign));
                return ok(200, "签署成功", map("url", c.signed));
            case "GetSignNewContract":
                u = owner(r, "login");
                c = contract(u, r.p("cid"));
                n = node(c, 4);
                need(n != null && n.AuditingStatus == 1, "新合同尚未审核通过");
                int t = Integer.parseInt(c.b.UserType);
                return ok(200, "获取成功", map("url", store(r, ".png", Docs.png(new String[][]{{"权益确认书", "Equity confirmation"},
                        {"账户：" + c.b.B_UserName + "（" + SYS[t] + "）", "Account: " + c.b.B_UserName + " (" + SYS_EN[t] + ")"},
                        {"合同编号：" + c.cid, "Contract No.: " + c.cid},
                        {"权益人：" + u.realName + "  身份证号：" + u.username, "Holder: " + u.realName + "  ID No.: " + u.username},
                        {"确认日期：" + n.AuditingDt, "Confirmed: " + n.AuditingDt}}))));
            case "/mydata/postFileData.ashx":
                s = r.p("Token");
                if (!md5(s + CHECK_CODE).equals(r.p("Key"))) return map("res_code", 403, "info", "签名错误，请求被拒绝");
                Tok k = tokens.get(s);
                if (k == null || !k.kind.equals("login")) return map("res_code", 401, "info", "登录失效，请重新登录");
                return map("res_code", 200, "info", "上传成功", "data", store(r, "filename"));
            case "/appupdate.ashx":
                JsonObject up = data.update.get(r.p("appname"));
                if (up == null) return map("code", 1, "info", "没有该应用");
                up = up.deepCopy();
                up.addProperty("App_url", base(r) + up.get("App_url").getAsString());
                return map("code", 0, "config", up);
            case "/faceid/v1/ocridcard":
                Part img = r.f.get("image");
                // Any non-empty api_key and api_secret pass this check, whereas the real ID card
                // OCR service also rejects a key pair it does not recognise.
                if (r.p("api_key").isEmpty() || r.p("api_secret").isEmpty() || img == null)
                    return map("error_message", "MISSING_ARGUMENTS: api_key, api_secret, image");
                Map<String, String> card = new HashMap<>();
                // Instead of reading the text printed on the card, as a real OCR service does, the
                // stub takes the fields from the JPEG's comment as semicolon-separated key=value
                // pairs. For example, the comment "name=A; id_card_number=123" gives both fields
                // and an ID Photo score of 0.98. An image without both keys in its comment gets a
                // score of 0.05 and no fields, however clear the card in it is.
                s = Docs.jpegComment(img.data);
                for (String kv : s == null ? new String[0] : s.split(";"))
                    if (kv.contains("=")) card.put(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
                boolean found = card.containsKey("id_card_number") && card.containsKey("name");
                Map<String, Object> res = map("legality", map("ID Photo", found ? 0.98 : 0.05));
                if (found) res.putAll(map("id_card_number", card.get("id_card_number"), "name", card.get("name")));
                return res;
            case "/admin/audit":
                c = null;
                for (Contract o : contracts) if (o.cid.equals(r.p("cid"))) c = o;
                need(c != null, "合同不存在");
                n = node(c, Integer.parseInt(r.p("node")));
                need(n != null && n.AuditingStatus == 3, "该步骤不在审核中");
                int st = Integer.parseInt(r.p("status"));
                need(st == 1 || st == 2, "审核结果只能是1（通过）或2（退回）");
                n.AuditingStatus = st;
                n.AuditingUserName = "后台审核";
                n.AuditingDt = n.UpDt = now();
                n.Remarks = r.p("remarks");
                n.IsBack = st == 2 ? "1" : "0";
                if (st == 1 && !r.p("contractStatus").isEmpty()) n.ContractStatus = Integer.parseInt(r.p("contractStatus"));
                if (st == 1 && n.NodeCode < 4 && node(c, n.NodeCode + 1) == null) open(c, n.NodeCode + 1);
                if (st == 1 && n.NodeCode == 4) for (Node o : c.nodes) {
                    o.IsComp = "1";
                    o.InstanceStatus = 1;
                }
                return ok(200, st == 1 ? "审核通过" : "已退回", c.nodes);
            default:
                throw new Refuse(404, "没有该接口：" + path);
        }
    }

    private String[][] contractLines(User u, Bind b, String cid, String signedAt) {
        int t = Integer.parseInt(b.UserType);
        List<String[]> l = new ArrayList<>(Arrays.asList(new String[][]{{"新合同", "New contract"},
                {"合同编号：" + cid, "Contract No.: " + cid},
                {"系统：" + SYS[t] + "  账户：" + b.B_UserName, "System: " + SYS_EN[t] + "  Account: " + b.B_UserName},
                {"乙方：" + u.realName + "  身份证号：" + u.username, "Party B: " + u.realName + "  ID No.: " + u.username},
                {"乙方自愿将上述账户的权益转入本合同，并已阅读全部条款。", "Party B moves the rights of this account into this contract and has read all its terms."}}));
        if (signedAt != null) l.add(new String[]{"乙方签名（" + signedAt + "）：", "Signed by Party B (" + signedAt + "):"});
        return l.toArray(new String[0][]);
    }

    private Map<String, Object> login(User u) {
        return ok(200, issue("login", u), map("U_ID", u.uid, "UserName", u.username, "RealName", u.realName, "Mobile", u.mobile, "HeadImg", ""));
    }

    private User pending(Req r) {
        User u = owner(r, "reg");
        need(!u.active, "该账号已完成注册");
        return u;
    }

    private Tok tok(Req r, String... kinds) {
        Tok k = tokens.get(r.p("token"));
        need(k != null && Arrays.asList(kinds).contains(k.kind), 401, "登录失效，请重新登录");
        return k;
    }

    /** The user of the token, who must be the one the uid and username (userName) fields name. */
    private User owner(Req r, String... kinds) {
        User u = byUid(tok(r, kinds).uid);
        String name = r.has("userName") ? r.p("userName") : r.p("username");
        need(!r.has("uid") || r.p("uid").equals(u.uid), 401, "登录信息与账号不符，请重新登录");
        need(!(r.has("username") || r.has("userName")) || name.equals(u.username), 401, "登录信息与账号不符，请重新登录");
        return u;
    }

    private Bind bind(User u, String bid) {
        for (Bind b : binds) if (b.B_ID.equals(bid) && b.U_ID.equals(u.uid)) return b;
        throw new Refuse(400, "没有该绑定账户");
    }

    private Contract contractOf(String bid) {
        for (Contract c : contracts) if (c.b.B_ID.equals(bid)) return c;
        return null;
    }

    private Contract contract(User u, String cid) {
        for (Contract c : contracts) if (c.cid.equals(cid) && c.b.U_ID.equals(u.uid)) return c;
        throw new Refuse(400, "合同不存在");
    }

    private static Node node(Contract c, int code) {
        for (Node n : c.nodes) if (n.NodeCode == code) return n;
        return null;
    }

    private void open(Contract c, int code) {
        Node n = new Node();
        n.NodeCode = code;
        n.NodeName = NODES[code];
        n.B_ID = c.b.B_ID;
        n.C_ID = c.cid;
        n.BUserName = c.b.B_UserName;
        n.U_ID = c.b.U_ID;
        n.SysType = c.b.UserType;
        n.ContractStatus = c.status;
        n.CreateDt = n.UpDt = now();
        c.nodes.add(n);
    }

    private void submit(Contract c, Node n, int status, Req r) {
        n.att = atts(r);
        c.status = n.ContractStatus = status;
        n.AuditingStatus = 3;
        n.IsBack = "0";
        n.Remarks = "";
        n.UpDt = now();
    }

    private static List<Map<String, String>> atts(Req r) {
        try {
            List<Map<String, String>> a = GSON.fromJson(r.p("att"), new TypeToken<List<Map<String, String>>>() {}.getType());
            return a == null ? new ArrayList<Map<String, String>>() : a;
        } catch (JsonSyntaxException e) {
            throw new Refuse(400, "附件格式错误");
        }
    }

    private static int status(Req r, int min, int max) {
        String s = r.p("contractStatus");
        need(s.matches("\\d") && Integer.parseInt(s) >= min && Integer.parseInt(s) <= max, "合同状态错误：" + s);
        return Integer.parseInt(s);
    }

    private void smsOk(String mobile, String code) {
        need(!code.isEmpty() && code.equals(sms.get(mobile)), "短信验证码错误");
        sms.remove(mobile);
    }

    private String issue(String kind, User u) {
        Tok k = new Tok();
        k.kind = kind;
        k.uid = u.uid;
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, k);
        return t;
    }

    private User byName(String username) {
        for (User u : users) if (u.username.equals(username)) return u;
        return null;
    }

    private User byUid(String uid) {
        for (User u : users) if (u.uid.equals(uid)) return u;
        return null;
    }

    private User byMobile(String mobile) {
        for (User u : users) if (u.active && u.mobile.equals(mobile)) return u;
        return null;
    }

    /** Keeps the uploaded part of that name; its URL. */
    private String store(Req r, String part) {
        Part p = r.f.get(part);
        need(p != null && p.data.length > 0, "没有收到文件");
        String ext = p.name.lastIndexOf('.') < 0 ? "" : p.name.substring(p.name.lastIndexOf('.')).toLowerCase();
        return store(r, ext.matches("\\.\\w{1,5}") ? ext : ".bin", p.data);
    }

    private String store(Req r, String ext, byte[] bytes) {
        String path = "/upload/" + (++seq) + ext;
        files.put(path, bytes);
        return base(r) + path;
    }

    private boolean stored(String url) {
        return files.containsKey(pathOf(url));
    }

    private static String pathOf(String url) {
        try {
            return new URI(url).getPath();
        } catch (Exception e) {
            return "";
        }
    }

    private static String base(Req r) {
        String host = r.x.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + r.x.getLocalAddress().getPort());
    }

    private static String type(String path) {
        String e = path.substring(path.lastIndexOf('.') + 1);
        switch (e) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "apk": return "application/vnd.android.package-archive";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange x, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    static Map<String, Object> ok(int code, String info, Object data) {
        return map("code", code, "info", info, "data", data);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static void need(boolean ok, String info) {
        need(ok, 400, info);
    }

    static void need(boolean ok, int code, String info) {
        if (!ok) throw new Refuse(code, info);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static class Part {
        String name;
        byte[] data;
    }

    /** A request's fields (query, form or multipart, UTF-8) and its uploaded parts. */
    static class Req {
        final HttpExchange x;
        final Map<String, String> p = new HashMap<>();
        final Map<String, Part> f = new HashMap<>();

        Req(HttpExchange x) throws IOException {
            this.x = x;
            form(x.getRequestURI().getRawQuery());
            byte[] b = x.getRequestBody().readAllBytes();
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) multipart(b, ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1));
            else form(new String(b, StandardCharsets.ISO_8859_1));
        }

        String p(String k) {
            return p.containsKey(k) ? p.get(k) : "";
        }

        boolean has(String k) {
            return p.containsKey(k);
        }

        private void form(String s) {
            if (s != null) for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        private void multipart(byte[] b, byte[] dash) {
            for (int i = find(b, dash, 0); i >= 0 && i + dash.length + 2 <= b.length && b[i + dash.length] != '-'; ) {
                int head = i + dash.length + 2, body = find(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4, next = find(b, dash, body);
                if (body < 4 || next < 0) return;
                String h = new String(b, head, body - head, StandardCharsets.UTF_8);
                byte[] v = Arrays.copyOfRange(b, body, next - 2);
                String name = h.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                if (h.contains("filename=\"")) {
                    Part part = new Part();
                    part.name = h.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                    part.data = v;
                    f.put(name, part);
                } else p.put(name, new String(v, StandardCharsets.UTF_8));
                i = next;
            }
        }

        private static int find(byte[] b, byte[] w, int from) {
            outer:
            for (int i = from; i <= b.length - w.length; i++) {
                for (int j = 0; j < w.length; j++) if (b[i + j] != w[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}

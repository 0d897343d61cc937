package backend;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's PHP backend: every path the app calls, answered from the state kept here in memory.
 * Reference data (countries, story categories, packages, places, policy text) comes from seed.json beside this file.
 * BackendServer carries the requests here; tests read the public state and use the few accessors at the end.
 */
public class Backend {
    public static class User {
        public int userId, dobYear, countryId, chatAgeMin = 18, chatAgeMax = 99;
        public String name = "", phone = "", userPassword = "", sex = "", token = "", phoneCode = "", locName = "", bio = "",
                sexOrientation = "", maritalStatus = "", accountType = "Normal", emailAddress = "", countryIso = "",
                verificationCode = "", profileImage = "NA", chatSex = "All", chatUserType = "All";
        public double locLat, locLon, callCredits;
        public boolean verified, live;
        public long premiumUntil, lastSeen;
    }
    public static class Photo { public int imgId, userId; public String imgName; }
    public static class Like { public int likeId, fromUserId, toUserId; public long date; }
    public static class Chat { public int chatId, fromUserId, toUserId; public long date; public boolean reported; }
    public static class Block { public int userId, toUserId; public String reason; }
    public static class BoardMessage { public int messageId, userId; public String messageTitle, messageBody; public long date; }
    public static class Story { public int storyId, userId, categoryId; public String storyTitle, storyBody; public long date; }
    public static class Comment { public int commentId, storyId, userId; public String commentBody; public long date; }
    public static class Order {
        public int userId, days, minutes;
        public String payRef, payType, amount, amountUsd, gPayToken, buyerPhone = "", paymentToken = "";
        public boolean paid;
    }
    /** A verification mail the backend sent. */
    public static class Mail { public String to, code, text; }

    public final JSONObject seed;
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final List<Photo> photos = new ArrayList<>();
    public final List<Like> likes = new ArrayList<>();
    public final List<Chat> chats = new ArrayList<>();
    public final List<Block> blocks = new ArrayList<>();
    public final List<BoardMessage> messages = new ArrayList<>();
    public final List<Story> stories = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();
    /** storyId -> ids of the users who liked it; streamer id -> viewer ids; streamer id -> subscriber ids. */
    public final Map<Integer, Set<Integer>> storyLikes = new HashMap<>(), viewers = new HashMap<>(), subscribers = new HashMap<>();
    /** Uploaded images by "userimages/<name>" or "chatimages/<name>". */
    public final Map<String, byte[]> files = new HashMap<>();
    public final List<Mail> outbox = new CopyOnWriteArrayList<>();
    public final List<JSONObject> fcmSent = new CopyOnWriteArrayList<>();
    public final List<Call> received = new CopyOnWriteArrayList<>();
    private int lastId;
    private final Random random = new Random();

    public Backend() throws Exception {
        seed = new JSONObject(new String(Backend.class.getResourceAsStream("seed.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The reply for one request: a String (plain words or HTML), a JSONArray or JSONObject, image bytes, or null (404). */
    synchronized Object answer(Call c) throws Exception {
        received.add(c);
        String path = c.path;
        if (path.startsWith("images/")) return files.get(path.substring(7));
        if (path.contains("home/policy")) return policyPage(path);
        if (path.contains("selcom/pay/")) return gatewayPage(path.substring(path.lastIndexOf('/') + 1));
        if (path.endsWith("search")) return search(c.s("q"));
        User me = users.get(c.i("userId"));
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "registerUser": return register(c);
            case "verifyEmail":
                if (me == null) return "FAILED";
                if (!me.verificationCode.equals(c.s("verificationCode").trim())) return "NOT_FOUND";
                me.verified = true;
                return "SUCCESS";
            case "resendCode":
                if (me == null) return "FAILED";
                mail(me);
                return "success";
            case "updateToken":
                if (me == null) return "FAILED";
                me.token = c.s("token");
                return "Success";
            case "countriesList": return seed.getJSONArray("countries");
            case "categoriesList": return seed.getJSONArray("categories");
            case "accountPackages": return seed.getJSONArray("accountTypes");
            case "packagesList": case "packagesListVip": case "packagesListCall": case "packagesListClassic":
                return seed.getJSONObject("packages").getJSONArray(path.substring(path.lastIndexOf('/') + 1));
            case "accountStatus": return accountStatus(c, me);
            case "saveChatFilter":
                if (me == null) return "FAILED";
                me.chatAgeMin = c.i("chatAgeMin");
                me.chatAgeMax = c.i("chatAgeMax");
                me.chatSex = c.s("chatSex");
                me.chatUserType = c.s("chatUserType");
                return "SUCCESS";
            case "usersList": return users(c, true, false);
            case "usersListOut": return users(c, false, false);
            case "topUsers": return users(c, true, true);
            case "topUsersOut": return users(c, false, true);
            case "viewUserProfile": return me == null ? new JSONArray() : new JSONArray().put(profile(me));
            case "userImages": {
                JSONArray out = new JSONArray();
                for (Photo p : photos) if (p.userId == c.i("userId")) out.put(json("imgId", p.imgId, "imgName", p.imgName));
                return out;
            }
            case "likeProfile": return likeProfile(me, users.get(c.i("liked_profile_id")));
            case "usersLikesMe": case "usersILike": return likesOf(c, path.endsWith("usersLikesMe"));
            case "userChats": {
                JSONArray out = new JSONArray();
                for (Chat chat : chats) if (chat.toUserId == c.i("userId") && !chat.reported) {
                    chat.reported = true;
                    out.put(json("fromUserId", chat.fromUserId, "fromUserName", users.get(chat.fromUserId).name));
                }
                return out;
            }
            case "myChats": return myChats(c);
            case "userSentChat": return userSentChat(me, users.get(c.i("toUserId")));
            case "checkChat": return chatOf(c.i("userId"), c.i("toUserId")) == null ? "NEW_CHAT" : "OLD_CHAT";
            case "lastSeen": return lastSeen(users.get(c.i("toUserId")));
            case "reportBlockUser": {
                if (me == null || !users.containsKey(c.i("toUserId"))) return "FAILED";
                Block b = new Block();
                b.userId = me.userId;
                b.toUserId = c.i("toUserId");
                b.reason = c.s("reason");
                blocks.add(b);
                return "SUCCESS";
            }
            case "checkBlock": return blocked(c.i("userId"), c.i("toUserId")) ? "BLOCKED" : "NOT_BLOCKED";
            case "notifyVideoCall": {
                User callee = users.get(c.i("toUserId"));
                if (me == null || callee == null) return "Try Again";
                fcmSent.add(json("to", callee.token, "priority", "high",
                        "data", json("title", "VIDEO CALL", "body", c.s("name") + " is Calling you", "userId", "" + me.userId, "name", c.s("name"))));
                return "SUCCESS";
            }
            case "createToken": return token();
            case "createTokenCall": {
                User callee = users.get(c.i("toUserId"));
                if (me == null || callee == null || me.callCredits <= 0) return new JSONArray();
                return new JSONArray().put(json("token", callee.token, "accessToken", token()));
            }
            case "updateCallStatus":
                if (me == null) return "FAILED";
                me.callCredits = Math.min(me.callCredits, c.d("tokensBalance"));
                return "SUCCESS";
            case "editUserProfileImages": return editProfileImages(c, me);
            case "saveChatImage": {
                byte[] image = c.files.get("imgOne");
                if (me == null || !users.containsKey(c.i("toUserId"))) return status("FAILED", "User not found", "imageName", "NA");
                if (image == null || image.length == 0) return status("IMG_UPLOAD_ERROR", "No image received", "imageName", "NA");
                String name = "chatimg" + (++lastId) + "_" + me.userId + ".jpg";
                files.put("chatimages/" + name, image);
                return status("SUCCESS", "Image sent", "imageName", name);
            }
            case "messageBoardList": return messageBoard(c);
            case "saveMessageBoard": {
                if (me == null || c.s("messageTitle").isBlank() || c.s("messageBody").isBlank()) return "FAILED";
                BoardMessage m = new BoardMessage();
                m.messageId = ++lastId;
                m.userId = me.userId;
                m.messageTitle = c.s("messageTitle");
                m.messageBody = c.s("messageBody");
                m.date = now();
                messages.add(m);
                return "SUCCESS";
            }
            case "deleteMessage": return messages.removeIf(m -> m.messageId == c.i("messageId") && m.userId == c.i("userId")) ? "SUCCESS" : "FAILED";
            case "storiesList": return stories(c);
            case "storyDetails": {
                JSONArray out = new JSONArray();
                for (Story s : stories) if (s.storyId == c.i("storyId")) out.put(story(s));
                return out;
            }
            case "saveStory": {
                if (me == null || c.s("storyTitle").isBlank() || c.s("storyBody").isBlank()) return "FAILED";
                Story s = new Story();
                s.storyId = ++lastId;
                s.userId = me.userId;
                s.categoryId = c.i("categoryId");
                s.storyTitle = c.s("storyTitle");
                s.storyBody = c.s("storyBody");
                s.date = now();
                stories.add(s);
                return "SUCCESS";
            }
            case "deleteStory": return stories.removeIf(s -> s.storyId == c.i("storyId") && s.userId == c.i("userId")) ? "SUCCESS" : "FAILED";
            case "likeStory": {
                if (me == null || stories.stream().noneMatch(s -> s.storyId == c.i("storyId"))) return "Try Again";
                return storyLikes.computeIfAbsent(c.i("storyId"), k -> new HashSet<>()).add(me.userId) ? "SUCCESS" : "DUBLICATE";
            }
            case "commentsList": return comments(c);
            case "saveComment": {
                if (me == null || c.s("commentBody").isBlank() || stories.stream().noneMatch(s -> s.storyId == c.i("storyId"))) return "FAILED";
                Comment m = new Comment();
                m.commentId = ++lastId;
                m.storyId = c.i("storyId");
                m.userId = me.userId;
                m.commentBody = c.s("commentBody");
                m.date = now();
                comments.add(m);
                return "SUCCESS";
            }
            case "deleteStoryComment": return comments.removeIf(m -> m.commentId == c.i("commentId") && m.userId == c.i("userId")) ? "SUCCESS" : "FAILED";
            case "createPurchaseOrder": {
                if (me == null) return new JSONArray().put(json("payRef", "", "status", "FAILED", "message", "User not found"));
                Order o = new Order();
                o.payRef = "TM" + (100000 + random.nextInt(900000));
                o.userId = me.userId;
                o.payType = c.s("payType");
                o.amount = c.s("amount");
                o.amountUsd = c.s("amountUsd");
                o.days = c.i("days");
                o.minutes = c.i("minutes");
                o.gPayToken = c.s("gPayToken");
                orders.add(o);
                return new JSONArray().put(json("payRef", o.payRef, "status", "SUCCESS", "message", "Order " + o.payRef + " created"));
            }
            case "createOrder": return selcomOrder(c);
            case "updateLiveStatus":
                if (me == null) return "FAILED";
                me.live = c.s("status").equals("Live");
                if (!me.live) viewers.remove(me.userId);
                return "SUCCESS";
            case "updateViewersCount": {
                if (me == null || !me.live) return "FAILED";
                Set<Integer> watching = viewers.computeIfAbsent(me.userId, k -> new HashSet<>());
                if (c.s("status").equals("Joined")) watching.add(c.i("joinedUserId"));
                else watching.remove(c.i("joinedUserId"));
                return "SUCCESS";
            }
            case "subscribe": {
                if (!users.containsKey(c.i("toUserId")) || !users.containsKey(c.i("fromUserId"))) return "FAILED";
                Set<Integer> fans = subscribers.computeIfAbsent(c.i("toUserId"), k -> new HashSet<>());
                return fans.remove(c.i("fromUserId")) ? "REMOVED" : fans.add(c.i("fromUserId")) ? "SUCCESS" : "FAILED";
            }
            case "send": return fcm(c.json);
            default: return null;
        }
    }

    private JSONArray register(Call c) throws Exception {
        for (User u : users.values())
            if (u.emailAddress.equalsIgnoreCase(c.s("emailAddress")))
                return new JSONArray().put(json("status", "EXISTS", "message", "This e-mail is already registered", "userId", 0));
        if (c.s("name").isBlank() || c.s("emailAddress").isBlank())
            return new JSONArray().put(json("status", "FAILED", "message", "Name and e-mail are needed", "userId", 0));
        User u = new User();
        u.userId = ++lastId;
        u.name = c.s("name");
        u.phone = c.s("phone");
        u.userPassword = c.s("userPassword");
        u.sex = c.s("sex");
        u.dobYear = c.i("dobYear");
        u.countryId = c.i("countryId");
        u.token = c.s("token");
        u.locLon = c.d("locLon");
        u.locLat = c.d("locLat");
        u.phoneCode = c.s("phoneCode");
        u.locName = c.s("locName");
        u.bio = c.s("bio");
        u.sexOrientation = c.s("sexOrientation");
        u.maritalStatus = c.s("maritalStatus");
        u.accountType = c.s("accountType");
        u.emailAddress = c.s("emailAddress");
        u.countryIso = c.s("countryIso");
        u.lastSeen = now();
        users.put(u.userId, u);
        mail(u);
        return new JSONArray().put(json("status", "SUCCESS", "message", "Registered, the code is in your e-mail", "userId", u.userId,
                "verificationCode", ""));
    }

    private void mail(User u) {
        if (u.verificationCode.isEmpty()) u.verificationCode = "" + (1000 + random.nextInt(9000));
        Mail m = new Mail();
        m.to = u.emailAddress;
        m.code = u.verificationCode;
        m.text = "Hello " + u.name + ", your verification code is " + m.code;
        outbox.add(m);
    }

    private JSONArray accountStatus(Call c, User me) throws Exception {
        if (me == null) return new JSONArray().put(json("status", "NOT_FOUND"));
        if (!c.s("locName").isBlank()) {
            me.locLat = c.d("locLat");
            me.locLon = c.d("locLon");
            me.locName = c.s("locName");
        }
        me.lastSeen = now();
        JSONObject o = profile(me);
        o.put("status", "SUCCESS");
        o.put("accountType", me.accountType);
        o.put("premiumExpired", premium(me) ? "No" : "Yes");
        o.put("premiumExpireDate", me.premiumUntil == 0 ? "NA" : date(me.premiumUntil));
        o.put("callCredits", me.callCredits);
        o.put("subscribers", subscribers.getOrDefault(me.userId, Set.of()).size());
        o.put("verificationStatus", me.verified ? "Verified" : "NotVerified");
        return new JSONArray().put(o);
    }

    /** Users list (near = their place names the sent place, up to its first ",") or top users (with a photo, most liked first, one page). */
    private JSONArray users(Call c, boolean near, boolean top) throws Exception {
        String place = c.s("locName").split(",")[0].trim();
        Predicate<User> keep = u -> u.locName.toLowerCase().contains(place.toLowerCase()) == near
                && (c.s("sex").isEmpty() || c.s("sex").equals("All") || c.s("sex").equals(u.sex))
                && (c.i("toAge") == 0 || age(u) >= c.i("fromAge") && age(u) <= c.i("toAge"))
                && (!c.s("userCategory").equals("Live") || u.live)
                && (!top || !u.profileImage.equals("NA"));
        List<User> rows = top ? new ArrayList<>() : page(new ArrayList<>(users.values()), u -> u.userId, c.i("userId"), keep);
        if (top && c.i("userId") == 0) {
            for (User u : users.values()) if (keep.test(u)) rows.add(u);
            rows.sort((a, b) -> likesCount(b) - likesCount(a));
        }
        JSONArray out = new JSONArray();
        for (User u : rows.subList(0, Math.min(20, rows.size()))) out.put(profile(u));
        return out;
    }

    private String likeProfile(User me, User liked) {
        if (me == null || liked == null || me == liked) return "Try Again";
        for (Like l : likes) if (l.fromUserId == me.userId && l.toUserId == liked.userId) return "DUBLICATE";
        Like l = new Like();
        l.likeId = ++lastId;
        l.fromUserId = me.userId;
        l.toUserId = liked.userId;
        l.date = now();
        likes.add(l);
        return "SUCCESS";
    }

    private JSONArray likesOf(Call c, boolean likesMe) throws Exception {
        int me = c.i("userId");
        JSONArray out = new JSONArray();
        for (Like l : page(likes, l -> l.likeId, c.i("likeId"), l -> (likesMe ? l.toUserId : l.fromUserId) == me))
            out.put(chatRow("likeId", l.likeId, users.get(likesMe ? l.fromUserId : l.toUserId), l.date));
        return out;
    }

    private JSONArray myChats(Call c) throws Exception {
        int me = c.i("userId");
        JSONArray out = new JSONArray();
        for (Chat chat : page(chats, ch -> ch.chatId, c.i("chatId"), ch -> ch.fromUserId == me || ch.toUserId == me))
            out.put(chatRow("chatId", chat.chatId, users.get(chat.fromUserId == me ? chat.toUserId : chat.fromUserId), chat.date));
        return out;
    }

    private JSONObject chatRow(String idKey, int id, User other, long date) throws Exception {
        return json(idKey, id, "userName", other.name, "profilePic", other.profileImage, "theUserId", other.userId,
                "lastUpdate", date(date), "locLat", other.locLat, "locLon", other.locLon, "locName", other.locName);
    }

    private Chat chatOf(int one, int two) {
        for (Chat chat : chats)
            if (chat.fromUserId == one && chat.toUserId == two || chat.fromUserId == two && chat.toUserId == one) return chat;
        return null;
    }

    /** A free user may start seed.freeChatsPerDay new chats a day; anyone without a profile photo is told so. */
    private String userSentChat(User me, User to) throws Exception {
        if (me == null || to == null) return "NOT_DONE";
        Chat chat = chatOf(me.userId, to.userId);
        if (chat == null) {
            long dayStart = LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
            long startedToday = chats.stream().filter(ch -> ch.fromUserId == me.userId && ch.date >= dayStart).count();
            if (!premium(me) && startedToday >= seed.getInt("freeChatsPerDay")) return "CHAT_LIMIT";
            chat = new Chat();
            chat.chatId = ++lastId;
            chat.fromUserId = me.userId;
            chat.toUserId = to.userId;
            chats.add(chat);
        }
        chat.date = now();
        return me.profileImage.equals("NA") ? "NO_IMAGE_LIMITED" : "DONE";
    }

    private String lastSeen(User u) {
        if (u == null || u.lastSeen == 0) return "NA";
        return now() - u.lastSeen < 5 * 60000 ? "Online" : "Last seen " + date(u.lastSeen);
    }

    private boolean blocked(int one, int two) {
        for (Block b : blocks) if (b.userId == one && b.toUserId == two || b.userId == two && b.toUserId == one) return true;
        return false;
    }

    private JSONArray editProfileImages(Call c, User me) throws Exception {
        if (me == null) return status("FAILED", "User not found", "profileImage", "NA");
        byte[] one = c.files.get("imgOne"), two = c.files.get("imgTwo");
        if (one == null || two == null || one.length == 0 || two.length == 0)
            return status("IMG_UPLOAD_ERROR", "Both photos are needed", "profileImage", me.profileImage);
        photos.removeIf(p -> p.userId == me.userId);
        me.profileImage = "NA";
        addPhoto(me.userId, one);
        addPhoto(me.userId, two);
        return status("SUCCESS", "Photos saved", "profileImage", me.profileImage);
    }

    private JSONArray status(String status, String message, String key, String value) throws Exception {
        return new JSONArray().put(json("status", status, "message", message, key, value));
    }

    private JSONArray messageBoard(Call c) throws Exception {
        boolean inCountry = c.s("messagesInCountry").equals("Yes");
        JSONArray out = new JSONArray();
        for (BoardMessage m : page(messages, m -> m.messageId, c.i("messageId"), m -> {
            User u = users.get(m.userId);
            return u != null && (u.countryId == c.i("countryId")) == inCountry
                    && (!c.s("onlineStatus").equals("Online") || now() - u.lastSeen < 10 * 60000);
        })) {
            JSONObject o = profile(users.get(m.userId));
            o.put("messageId", m.messageId);
            o.put("messageTitle", m.messageTitle);
            o.put("messageBody", m.messageBody);
            o.put("messageDate", date(m.date));
            out.put(o);
        }
        return out;
    }

    private JSONArray stories(Call c) throws Exception {
        boolean inCountry = c.s("storiesInCountry").equals("Yes");
        JSONArray out = new JSONArray();
        for (Story s : page(stories, s -> s.storyId, c.i("storyId"), s -> users.containsKey(s.userId)
                && (users.get(s.userId).countryId == c.i("countryId")) == inCountry
                && (c.i("categoryId") == 0 || s.categoryId == c.i("categoryId")))) out.put(story(s));
        return out;
    }

    private JSONObject story(Story s) throws Exception {
        User u = users.get(s.userId);
        return json("storyId", s.storyId, "storyTitle", s.storyTitle, "categoryId", s.categoryId,
                "likesCount", storyLikes.getOrDefault(s.storyId, Set.of()).size(),
                "commentsCount", comments.stream().filter(m -> m.storyId == s.storyId).count(), "storyDate", date(s.date),
                "storyUserId", s.userId, "storyUserName", u.name, "storyUserPhoto", u.profileImage, "storyBody", s.storyBody,
                "sex", u.sex, "premiumAccount", premium(u) ? "Yes" : "No");
    }

    private JSONArray comments(Call c) throws Exception {
        JSONArray out = new JSONArray();
        for (Comment m : page(comments, m -> m.commentId, c.i("commentId"), m -> m.storyId == c.i("storyId") && users.containsKey(m.userId))) {
            User u = users.get(m.userId);
            out.put(json("commentId", m.commentId, "commentStoryId", m.storyId, "commentUserId", m.userId, "commentBody", m.commentBody,
                    "commentDate", date(m.date), "userProfileImg", u.profileImage, "userSex", u.sex, "userName", u.name));
        }
        return out;
    }

    private JSONArray selcomOrder(Call c) throws Exception {
        for (Order o : orders)
            if (o.payRef.equals(c.s("orderId")) && o.userId == c.i("userId") && !o.paid) {
                o.buyerPhone = c.s("buyer_phone");
                o.paymentToken = token();
                return new JSONArray().put(json("result", "SUCCESS", "resultcode", "000", "reference", o.payRef, "payment_token", o.paymentToken,
                        "payment_gateway_url", "https://payments.example/index.php/selcom/pay/" + o.payRef));
            }
        return new JSONArray().put(json("result", "FAIL", "resultcode", "404", "reference", c.s("orderId"), "payment_token", "", "payment_gateway_url", ""));
    }

    private String gatewayPage(String payRef) {
        for (Order o : orders)
            if (o.payRef.equals(payRef))
                return "<html><body><h2>Selcom</h2><p>Order " + o.payRef + ": " + o.amount + " TZS from " + o.buyerPhone + "</p><p>"
                        + (o.paid ? "Paid" : "Waiting for payment") + "</p></body></html>";
        return null;
    }

    private String policyPage(String path) throws Exception {
        String app = path.endsWith("policy") ? "" : path.substring(path.lastIndexOf('/') + 1) + " ";
        return "<html><body><h2>" + app + "Privacy Policy</h2><p>" + seed.getString("policy") + "</p></body></html>";
    }

    private JSONArray search(String text) throws Exception {
        JSONArray places = seed.getJSONArray("places"), out = new JSONArray();
        for (int n = 0; n < places.length(); n++)
            if (places.getJSONObject(n).getString("display_name").toLowerCase().contains(text.trim().toLowerCase())) out.put(places.getJSONObject(n));
        return out;
    }

    /** FCM legacy send: topics always take it; a device token must belong to a user. */
    private JSONObject fcm(JSONObject message) throws Exception {
        fcmSent.add(message);
        // The stub reads only "to" and ignores "registration_ids". With "to" missing, optString
        // gives "", so the message is counted as one failed send with error NotRegistered. The FCM
        // legacy endpoint instead reports MissingRegistration when no target is given, and
        // delivers to every token listed in "registration_ids".
        String to = message.optString("to");
        if (to.startsWith("/topics/")) return json("message_id", ++lastId);
        boolean known = users.values().stream().anyMatch(u -> !u.token.isEmpty() && u.token.equals(to));
        return json("multicast_id", ++lastId, "success", known ? 1 : 0, "failure", known ? 0 : 1,
                "results", new JSONArray().put(known ? json("message_id", "m" + lastId) : json("error", "NotRegistered")));
    }

    private JSONObject profile(User u) throws Exception {
        JSONObject o = json("userId", u.userId, "name", u.name, "bio", u.bio, "emailAddress", u.emailAddress, "sex", u.sex,
                "dobYear", u.dobYear, "age", age(u), "locLat", u.locLat, "locLon", u.locLon, "locName", u.locName,
                "countryId", u.countryId, "countryIso", u.countryIso, "countryName", countryName(u.countryId),
                "profileImage", u.profileImage, "premiumAccount", premium(u) ? "Yes" : "No",
                "lapseTime", (now() - u.lastSeen) / 60000.0, "viewersCount", viewers.getOrDefault(u.userId, Set.of()).size(),
                "sexOrientation", u.sexOrientation, "maritalStatus", u.maritalStatus, "chatAgeMin", u.chatAgeMin,
                "chatAgeMax", u.chatAgeMax, "chatSex", u.chatSex, "chatUserType", u.chatUserType, "lastSeen", lastSeen(u));
        o.put("likesCount", likesCount(u));
        o.put("likes_count", likesCount(u));
        return o;
    }

    private String countryName(int countryId) throws Exception {
        JSONArray countries = seed.getJSONArray("countries");
        for (int n = 0; n < countries.length(); n++)
            if (countries.getJSONObject(n).getInt("countryId") == countryId) return countries.getJSONObject(n).getString("countryName");
        return "";
    }

    private int likesCount(User u) { return (int) likes.stream().filter(l -> l.toUserId == u.userId).count(); }
    private int age(User u) { return LocalDate.now().getYear() - u.dobYear; }
    private boolean premium(User u) { return u.premiumUntil > now(); }
    private String token() { return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()); }
    private static long now() { return System.currentTimeMillis(); }
    private static String date(long millis) { return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(millis)); }

    /** Newest first, 20 a page; cursor 0 is the first page, else the id of the last row already shown. */
    private static <T> List<T> page(List<T> rows, ToIntFunction<T> id, int cursor, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (int n = rows.size() - 1; n >= 0 && out.size() < 20; n--)
            if ((cursor == 0 || id.applyAsInt(rows.get(n)) < cursor) && keep.test(rows.get(n))) out.add(rows.get(n));
        return out;
    }

    static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int n = 0; n < keysAndValues.length; n += 2) o.put((String) keysAndValues[n], keysAndValues[n + 1]);
        return o;
    }

    // ---- for tests ----

    /** A verified user living in the first seed place and country, with no photo. */
    public synchronized User addUser(String name, String sex, int dobYear, String emailAddress) throws Exception {
        JSONObject place = seed.getJSONArray("places").getJSONObject(0), country = seed.getJSONArray("countries").getJSONObject(0);
        User u = new User();
        u.userId = ++lastId;
        u.name = name;
        u.sex = sex;
        u.dobYear = dobYear;
        u.emailAddress = emailAddress;
        u.verified = true;
        u.locName = place.getString("display_name");
        u.locLat = place.getDouble("lat");
        u.locLon = place.getDouble("lon");
        u.countryId = country.getInt("countryId");
        u.countryIso = country.getString("iso");
        u.phoneCode = country.getString("phoneCode");
        u.lastSeen = now();
        users.put(u.userId, u);
        return u;
    }

    /** Stores a photo of the user; the first one becomes the profile photo. Returns its file name. */
    public synchronized String addPhoto(int userId, byte[] image) {
        Photo p = new Photo();
        p.imgId = ++lastId;
        p.userId = userId;
        p.imgName = "user" + userId + "_" + p.imgId + (image.length > 1 && image[1] == 'P' ? ".png" : ".jpg");
        photos.add(p);
        files.put("userimages/" + p.imgName, image);
        if (users.get(userId).profileImage.equals("NA")) users.get(userId).profileImage = p.imgName;
        return p.imgName;
    }
}

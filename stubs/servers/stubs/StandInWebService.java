// A plain stand-in for the app's web service behind PhotoSubmissionClient.baseUrl (system property dallevel.baseUrl),
// a host that can't be had here: album uploads (/submit), print formatting (/format), share links, SMS and e-mail
// (/share, /sms, /email) kept in a folder, and the licence server (/purchases), which always refuses.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StandInWebService {
    public static final int PORT = 8765;
    /** The path of the base URL: runs set dallevel.baseUrl to http://127.0.0.1:8765/rest. */
    public static final String PATH = "/rest";
    private static final String[] SIZES = {"full", "screen", "thumb"};

    public record Sms(String user, String to, String message) {
    }

    public record Mail(String user, String to, String subject, List<File> attachments) {
    }

    public record Share(String id, String user, String album, File file) {
    }

    private record Reply(int status, String contentType, byte[] body) {
        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private interface Route {
        Reply handle(HttpExchange exchange) throws IOException;
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Sms> sms = Collections.synchronizedList(new ArrayList<>());
    private final List<Mail> mails = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Share> shares = Collections.synchronizedMap(new LinkedHashMap<>());

    private StandInWebService(int port, File folder) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder.toPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        route("/submit", this::submit);
        route("/purchases", e -> Reply.text(403, "licence refused"));
        route("/format", this::format);
        route("/share", this::share);
        route("/sms", this::sms);
        route("/email", this::email);
        server.setExecutor(executor);
        server.start();
    }

    public static StandInWebService start(int port, File folder) {
        try {
            return new StandInWebService(port, folder);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in web service could not start: " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "target/stand-in-web-service");
        start(PORT, folder);
        System.out.println("stand-in web service on http://127.0.0.1:" + PORT + PATH + ", keeping what it is sent in " + folder);
        Thread.currentThread().join();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public File folder() {
        return folder;
    }

    /** Every request, as "METHOD path?query status". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The file names stored for the user (without "|email") and album, as sent. */
    public List<String> storedFiles(String user, String album) {
        String[] names = sizeFolder(user, album, "full").list();
        List<String> list = new ArrayList<>(names == null ? List.of() : List.of(names));
        Collections.sort(list);
        return list;
    }

    /** One stored upload; size is "full", "screen" or "thumb". */
    public File storedFile(String user, String album, String size, String filename) {
        return new File(sizeFolder(user, album, size), safe(filename));
    }

    public List<Sms> smsMessages() {
        return new ArrayList<>(sms);
    }

    public List<Mail> mails() {
        return new ArrayList<>(mails);
    }

    public List<Share> shares() {
        return new ArrayList<>(shares.values());
    }

    private void route(String path, Route route) {
        server.createContext(PATH + path, exchange -> {
            Reply reply;
            try {
                reply = route.handle(exchange);
            } catch (IOException | RuntimeException e) {
                reply = Reply.text(400, "bad request: " + e.getMessage());
            }
            String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + reply.status();
            requests.add(line);
            System.out.println("stand-in web service: " + line);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body());
            }
        });
    }

    // ---- /submit: album uploads, kept in <folder>/submit/<user>/<album>/{full,screen,thumb}/<filename>

    private Reply submit(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("POST")) {
            Map<String, FormData.Part> parts = FormData.multipart(exchange);
            String filename = FormData.text(parts, "filename");
            String user = FormData.text(parts, "user");
            String album = FormData.text(parts, "album");
            if (filename == null || user == null || album == null || !parts.containsKey("full")) {
                return Reply.text(400, "filename, user, album and full are needed");
            }
            for (String size : SIZES) {
                if (parts.containsKey(size)) {
                    File file = storedFile(user, album, size, filename);
                    Files.createDirectories(file.getParentFile().toPath());
                    Files.write(file.toPath(), parts.get(size).data());
                }
            }
            // "user|email" uploads go to the user's album; the email, display name and password are logged beside it
            int bar = user.indexOf('|');
            String log = String.join("\t", filename, String.valueOf(FormData.text(parts, "displayName")),
                    bar < 0 ? "" : user.substring(bar + 1), String.valueOf(FormData.text(parts, "albumPassword"))) + "\n";
            Files.writeString(new File(albumFolder(user, album), "submissions.txt").toPath(), log,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return Reply.text(200, "stored " + filename);
        }
        Map<String, String> query = FormData.form(exchange.getRequestURI().getRawQuery());
        String user = query.get("user");
        String album = query.get("album");
        if (user == null || album == null) {
            return Reply.text(400, "user and album are needed");
        }
        if (method.equals("GET")) {
            StringBuilder json = new StringBuilder("[");
            for (String name : storedFiles(user, album)) {
                json.append(json.length() > 1 ? "," : "").append(FormData.json(name.toLowerCase(Locale.ROOT)));
            }
            return new Reply(200, "application/json; charset=UTF-8", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
        }
        if (method.equals("DELETE")) {
            String filename = query.get("filename");
            for (String name : storedFiles(user, album)) {
                if (name.equalsIgnoreCase(String.valueOf(filename))) {
                    for (String size : SIZES) {
                        Files.deleteIfExists(storedFile(user, album, size, name).toPath());
                    }
                    return Reply.text(200, "deleted " + name);
                }
            }
            return Reply.text(404, "no such file: " + filename);
        }
        return Reply.text(405, method + " not allowed");
    }

    private File albumFolder(String user, String album) {
        int bar = user.indexOf('|');
        return new File(new File(new File(folder, "submit"), safe(bar < 0 ? user : user.substring(0, bar))), safe(album));
    }

    private File sizeFolder(String user, String album, String size) {
        return new File(albumFolder(user, album), size);
    }

    // ---- /format: the posted JPEG as PostScript, PDF or JPEG, on the page of the media size

    private Reply format(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            return Reply.text(405, exchange.getRequestMethod() + " not allowed");
        }
        Map<String, FormData.Part> parts = FormData.multipart(exchange);
        String mimeType = String.valueOf(FormData.text(parts, "mimeType"));
        String mediaSize = FormData.text(parts, "mediaSize");
        if (!parts.containsKey("data")) {
            return Reply.text(400, "data is needed");
        }
        byte[] jpeg = parts.get("data").data();
        byte[] out;
        String ext;
        if (mimeType.contains("image/jpeg")) {
            out = jpeg;
            ext = "jpg";
        } else {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (image == null) {
                return Reply.text(415, "data is not a JPEG");
            }
            double[] page = pageSize(mediaSize, image);
            double[] m = placement(page, image.getWidth(), image.getHeight());
            if (mimeType.contains("postscript")) {
                out = postScript(image, page, m);
                ext = "ps";
            } else if (mimeType.contains("pdf")) {
                out = pdf(jpeg, image, page, m);
                ext = "pdf";
            } else {
                return Reply.text(415, "cannot format as " + mimeType);
            }
        }
        File job = newFolder("format");
        Files.write(new File(job, "in.jpg").toPath(), jpeg);
        Files.write(new File(job, "out." + ext).toPath(), out);
        return new Reply(200, mimeType, out);
    }

    /** Page width and height in points from a PWG media name ("na_index-4x6_4x6in", "iso_a4_210x297mm"); without one, the image at 300 dpi. */
    static double[] pageSize(String mediaSize, BufferedImage image) {
        if (mediaSize != null && mediaSize.matches(".*?[0-9.]+x[0-9.]+(in|mm)")) {
            String[] parts = mediaSize.split("_");
            String last = parts[parts.length - 1];
            double unit = last.endsWith("in") ? 72 : 72 / 25.4;
            String[] wh = last.substring(0, last.length() - 2).split("x");
            return new double[]{Double.parseDouble(wh[0]) * unit, Double.parseDouble(wh[1]) * unit};
        }
        return new double[]{image.getWidth() * 72 / 300.0, image.getHeight() * 72 / 300.0};
    }

    /** The matrix [a b c d e f] that maps the image's unit square onto the page: as large as fits, centred, turned a quarter when the page's orientation differs. */
    static double[] placement(double[] page, int width, int height) {
        boolean turn = (width > height) != (page[0] > page[1]) && width != height;
        double w = turn ? height : width, h = turn ? width : height;
        double scale = Math.min(page[0] / w, page[1] / h);
        double pw = w * scale, ph = h * scale, x = (page[0] - pw) / 2, y = (page[1] - ph) / 2;
        return turn ? new double[]{0, ph, -pw, 0, x + pw, y} : new double[]{pw, 0, 0, ph, x, y};
    }

    private static String numbers(double... values) {
        StringBuilder s = new StringBuilder();
        for (double v : values) {
            s.append(s.length() > 0 ? " " : "").append(String.format(Locale.ROOT, "%.3f", v).replaceAll("\\.?0+$", ""));
        }
        return s.toString();
    }

    /** A level 2 PostScript page that draws the image as hex-encoded RGB with colorimage. */
    static byte[] postScript(BufferedImage image, double[] page, double[] m) {
        int w = image.getWidth(), h = image.getHeight();
        ByteArrayOutputStream out = new ByteArrayOutputStream(w * h * 6 + w * h / 20 + 1024);
        String header = "%!PS-Adobe-3.0\n%%Creator: stand-in print formatter\n%%LanguageLevel: 2\n"
                + "%%BoundingBox: 0 0 " + Math.round(page[0]) + " " + Math.round(page[1]) + "\n%%Pages: 1\n%%EndComments\n"
                + "%%Page: 1 1\n<< /PageSize [" + numbers(page) + "] >> setpagedevice\ngsave\n"
                + "[" + numbers(m) + "] concat\n/row " + (w * 3) + " string def\n"
                + w + " " + h + " 8 [" + w + " 0 0 -" + h + " 0 " + h + "] { currentfile row readhexstring pop } false 3 colorimage\n";
        out.writeBytes(header.getBytes(StandardCharsets.US_ASCII));
        byte[] hex = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        int[] rgb = new int[w];
        int column = 0;
        for (int y = 0; y < h; y++) {
            image.getRGB(0, y, w, 1, rgb, 0, w);
            for (int p : rgb) {
                for (int shift = 20; shift >= 0; shift -= 4) {
                    out.write(hex[(p >> shift) & 0xF]);
                }
                if (++column == 40) {
                    out.write('\n');
                    column = 0;
                }
            }
        }
        out.writeBytes("\ngrestore\nshowpage\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    /** A one-page PDF with the JPEG itself as a DCTDecode image. */
    static byte[] pdf(byte[] jpeg, BufferedImage image, double[] page, double[] m) {
        int components = image.getColorModel().getNumColorComponents();
        String colorSpace = components == 1 ? "/DeviceGray" : components == 4 ? "/DeviceCMYK" : "/DeviceRGB";
        String content = "q " + numbers(m) + " cm /Im0 Do Q\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + 1024);
        List<Integer> offsets = new ArrayList<>();
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + numbers(page) + "] /Resources << /XObject << /Im0 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream",
            "<< /Type /XObject /Subtype /Image /Width " + image.getWidth() + " /Height " + image.getHeight()
                + " /ColorSpace " + colorSpace + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >>\nstream\n",
        };
        out.writeBytes("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.size());
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i]).getBytes(StandardCharsets.ISO_8859_1));
            if (i == objects.length - 1) {
                out.writeBytes(jpeg);
                out.writeBytes("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.writeBytes("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            tail.append(String.format("%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    // ---- /share, /sms, /email: kept in <folder>/share, <folder>/sms.txt and <folder>/email/<n>/

    private Reply share(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("GET")) {
            String path = exchange.getRequestURI().getPath();
            String id = path.substring(path.lastIndexOf('/') + 1);
            File[] found = new File(folder, "share").listFiles((dir, name) -> name.startsWith(id + "."));
            if (!id.matches("[0-9a-f]+") || found == null || found.length == 0) {
                return Reply.text(404, "no such share");
            }
            String name = found[0].getName();
            String type = name.endsWith("gif") ? "image/gif" : name.endsWith("webp") ? "image/webp" : "image/jpeg";
            return new Reply(200, type, Files.readAllBytes(found[0].toPath()));
        }
        if (!method.equals("POST")) {
            return Reply.text(405, method + " not allowed");
        }
        Map<String, FormData.Part> parts = FormData.multipart(exchange);
        FormData.Part photo = parts.get("photo");
        if (photo == null) {
            return Reply.text(400, "photo is needed");
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String type = String.valueOf(photo.contentType());
        File file = new File(new File(folder, "share"), id + "." + (type.contains("gif") ? "gif" : type.contains("webp") ? "webp" : "jpg"));
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), photo.data());
        shares.put(id, new Share(id, FormData.text(parts, "user"), FormData.text(parts, "album"), file));
        return Reply.text(200, id);
    }

    private Reply sms(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            return Reply.text(405, exchange.getRequestMethod() + " not allowed");
        }
        Map<String, String> form = FormData.form(new String(FormData.body(exchange), StandardCharsets.UTF_8));
        String to = form.get("to");
        String message = form.get("message");
        if (to == null || to.isBlank() || message == null) {
            return Reply.text(400, "to and message are needed");
        }
        Sms text = new Sms(form.get("user"), to, message);
        sms.add(text);
        String line = "SMS from " + text.user() + " to " + to + ": " + message;
        System.out.println("stand-in web service: " + line);
        Files.writeString(new File(folder, "sms.txt").toPath(), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return Reply.text(200, "sent to " + to.split(",").length);
    }

    private Reply email(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            return Reply.text(405, exchange.getRequestMethod() + " not allowed");
        }
        Map<String, FormData.Part> parts = FormData.multipart(exchange);
        String to = FormData.text(parts, "to");
        if (to == null || to.isBlank()) {
            return Reply.text(400, "to is needed");
        }
        List<FormData.Part> photos = FormData.all(parts, "photo");
        photos.sort(Comparator.comparing(p -> p.name().length() < 6 ? 0 : Integer.parseInt(p.name().substring(5))));
        File dir = newFolder("email");
        List<File> attachments = new ArrayList<>();
        for (FormData.Part photo : photos) {
            File file = new File(dir, safe(photo.name() + (photo.filename() == null ? "" : "-" + photo.filename())));
            Files.write(file.toPath(), photo.data());
            attachments.add(file);
        }
        Mail mail = new Mail(FormData.text(parts, "user"), to, FormData.text(parts, "subject"), attachments);
        mails.add(mail);
        StringBuilder text = new StringBuilder("From: " + mail.user() + "\nTo: " + to + "\nSubject: " + mail.subject() + "\n");
        for (File file : attachments) {
            text.append("Attachment: ").append(file.getName()).append(" (").append(file.length()).append(" bytes)\n");
        }
        Files.writeString(new File(dir, "mail.txt").toPath(), text);
        System.out.println("stand-in web service: mail to " + to + " with " + attachments.size() + " attachment(s) in " + dir);
        return Reply.text(200, "sent to " + to.split(",").length);
    }

    // ---- helpers

    /** A new numbered folder <folder>/<kind>/<n>. */
    private synchronized File newFolder(String kind) throws IOException {
        int n = 1;
        while (new File(new File(folder, kind), String.valueOf(n)).exists()) {
            n++;
        }
        File dir = new File(new File(folder, kind), String.valueOf(n));
        Files.createDirectories(dir.toPath());
        return dir;
    }

    private static String safe(String name) {
        String s = name.replaceAll("[/\\\\:*?\"<>|\\x00-\\x1f]", "_");
        return s.isEmpty() || s.equals(".") || s.equals("..") ? "_" : s;
    }
}

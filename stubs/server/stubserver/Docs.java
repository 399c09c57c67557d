/*
 * Builds the bytes the stub server hands out: a one-page A4 PDF whose text may be followed by a
 * signature image, a bordered PNG card, and a captcha PNG with random lines and jittered
 * characters. It also reads the text of a JPEG's first comment segment. The PDF and the card show
 * each line's Chinese text only when one font can draw the Chinese text of every line; otherwise
 * they show the ASCII text, with any character outside printable ASCII turned into '?'. The font
 * paths from fc-list are read once, under a lock on the class, and then reused; a .ttc collection
 * contributes only its first font.
 */
package stubserver;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The stub server's papers: PDFs (PDFBox), PNGs (java.awt, headless), the captcha image and the
 * card data an ID photo carries. Each line is given as {Chinese, ASCII}: the Chinese one is drawn
 * when a font that can draw it is loaded (PDF: a TTF/TTC of `fc-list :lang=zh`), else the ASCII one.
 */
final class Docs {
    private static List<String> zhFonts;

    static byte[] pdf(String[][] lines, BufferedImage sign) throws IOException {
        try (PDDocument d = new PDDocument(); ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            PDPage p = new PDPage(PDRectangle.A4);
            d.addPage(p);
            PDFont f = zhFont(d, lines);
            boolean zh = f != null;
            if (!zh) f = PDType1Font.HELVETICA;
            float y = 770;
            try (PDPageContentStream s = new PDPageContentStream(d, p)) {
                s.beginText();
                s.newLineAtOffset(60, y);
                for (int i = 0; i < lines.length; i++) {
                    s.setFont(f, i == 0 ? 20 : 12);
                    s.showText(zh ? lines[i][0] : ascii(lines[i][1]));
                    float dy = i == 0 ? 40 : 22;
                    s.newLineAtOffset(0, -dy);
                    y -= dy;
                }
                s.endText();
                if (sign != null) {
                    float h = Math.min(120, 200f * sign.getHeight() / sign.getWidth());
                    s.drawImage(LosslessFactory.createFromImage(d, sign), 60, y - h, h * sign.getWidth() / sign.getHeight(), h);
                }
            }
            d.save(o);
            return o.toByteArray();
        }
    }

    static byte[] png(String[][] lines) throws IOException {
        BufferedImage im = new BufferedImage(640, 100 + 40 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0xFFF8E7));
        g.fillRect(0, 0, im.getWidth(), im.getHeight());
        g.setColor(new Color(0x6C519C));
        g.setStroke(new BasicStroke(6));
        g.drawRect(10, 10, im.getWidth() - 20, im.getHeight() - 20);
        Font big = new Font(Font.SANS_SERIF, Font.BOLD, 28), small = new Font(Font.SANS_SERIF, Font.PLAIN, 20);
        boolean zh = true;
        for (String[] l : lines) zh &= big.canDisplayUpTo(l[0]) < 0;
        for (int i = 0; i < lines.length; i++) {
            g.setFont(i == 0 ? big : small);
            g.setColor(i == 0 ? new Color(0x6C519C) : Color.DARK_GRAY);
            g.drawString(zh ? lines[i][0] : ascii(lines[i][1]), 40, 60 + 40 * i + (i == 0 ? 0 : 20));
        }
        g.dispose();
        return encode(im);
    }

    static byte[] captcha(String code) throws IOException {
        BufferedImage im = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        Random r = new Random();
        g.setColor(new Color(0xEEF2F7));
        g.fillRect(0, 0, 100, 40);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(r.nextInt(0xFFFFFF)));
            g.drawLine(r.nextInt(100), r.nextInt(40), r.nextInt(100), r.nextInt(40));
        }
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(r.nextInt(0x80), r.nextInt(0x80), r.nextInt(0x80)));
            g.drawString(code.substring(i, i + 1), 10 + 22 * i, 29 + r.nextInt(6) - 3);
        }
        g.dispose();
        return encode(im);
    }

    /** The text of a JPEG's first comment (COM) segment, or null. */
    static String jpegComment(byte[] b) {
        if (b.length < 4 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8) return null;
        for (int i = 2; i + 4 <= b.length && (b[i] & 0xFF) == 0xFF; ) {
            int m = b[i + 1] & 0xFF, len = (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
            if (m == 0xFE) return new String(b, i + 4, Math.min(len - 2, b.length - i - 4), StandardCharsets.UTF_8);
            if (m == 0xDA) break;
            i += 2 + len;
        }
        return null;
    }

    static String ascii(String s) {
        return s.replaceAll("[^\\x20-\\x7E]", "?");
    }

    private static byte[] encode(BufferedImage im) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    /** A font of `fc-list :lang=zh` that PDFBox can embed (TrueType outlines) and that has every glyph of the lines, or null. */
    private static PDFont zhFont(PDDocument d, String[][] lines) {
        synchronized (Docs.class) {
            if (zhFonts == null) {
                zhFonts = new ArrayList<>();
                try {
                    Process p = new ProcessBuilder("fc-list", ":lang=zh", "file").start();
                    for (String l : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                        if (l.trim().length() > 1) zhFonts.add(l.trim().replaceAll(":$", ""));
                } catch (IOException e) {
                    // no fontconfig: ASCII lines
                }
            }
        }
        for (String path : zhFonts) {
            try {
                PDFont f = null;
                if (path.endsWith(".ttf")) f = PDType0Font.load(d, new File(path));
                if (path.endsWith(".ttc")) {
                    final TrueTypeFont[] t = new TrueTypeFont[1];
                    new TrueTypeCollection(new File(path)).processAllFonts(new TrueTypeCollection.TrueTypeFontProcessor() {
                        public void process(TrueTypeFont ttf) {
                            if (t[0] == null) t[0] = ttf;
                        }
                    });
                    f = PDType0Font.load(d, t[0], true);
                }
                if (f == null) continue;
                for (String[] l : lines) f.encode(l[0]);
                return f;
            } catch (Exception e) {
                // CFF outlines, a missing glyph or an unreadable file: try the next one
            }
        }
        return null;
    }
}

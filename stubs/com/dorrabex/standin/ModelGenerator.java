/*
 * Makes stand-in models in place of the app's own trained ones (not shipped here): eight small ONNX
 * graphs, written as plain protobuf bytes, with the input and output names and shapes that the
 * loaders feed and read. Each scores how close a cell's or the picture's mean colour is to a skin
 * tone, so pictures of plain colours and the test cards score low. Also writes the placeholder
 * pictures of the test page's "screenfilter" asset folder. Usage: ModelGenerator OUTPUT_DIR
 */
package com.dorrabex.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public final class ModelGenerator {
    private static final float[] SKIN = {224 / 127.5f - 1, 170 / 127.5f - 1, 140 / 127.5f - 1};
    private static final float K = 30f, T = 0.12f;

    private final List<byte[]> nodes = new ArrayList<>(), inits = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/assets");
        new File(dir, "screenfilter").mkdirs();
        write(dir, "marqo-nsfw-384.onnx", classifier(384, 384, 0));
        write(dir, "dorrabex-female-96.onnx", classifier(96, 96, 1));
        write(dir, "dorrabex-head-96.onnx", classifier(96, 96, 1));
        write(dir, "dorrabex-facecheck-96.onnx", classifier(96, 96, 1));
        write(dir, "dorrabex-figure-64x128.onnx", classifier(128, 64, 1));

        ModelGenerator g = new ModelGenerator();
        g.skin("input", 0, new float[] {0, 0, 0, 0, 0, -K}, new float[] {0.3f, 0.05f, 0.7f, 0.6f, 0, K * T}, "b");
        g.node("Flatten", new String[] {"b"}, "out", attr("axis", 1));
        write(dir, "dorrabex-body-72x128.onnx", g.model(128, 72, "out", 1, 6));

        g = new ModelGenerator();
        g.skin("input", 4, new float[] {-K}, new float[] {K * T}, "c");
        g.node("Reshape", new String[] {"c", g.longs("s1", 1, 2304, 1)}, "reshaped_classifier_face_4");
        float[] size = new float[16];
        size[2] = 32; // x, y, width, height: a face is taller than it is wide
        size[3] = 40;
        g.node("Conv", new String[] {"p", g.floats("rw", new float[48], 16, 3, 1, 1), g.floats("rb", size, 16)}, "r");
        g.node("Reshape", new String[] {"r", g.longs("s2", 1, 16, 2304)}, "r2");
        g.node("Transpose", new String[] {"r2"}, "reshaped_regressor_face_4", attr("perm", 0, 2, 1));
        write(dir, "blaze-face-full-range.onnx", g.model(192, 192, "reshaped_regressor_face_4", 1, 2304, 16,
                "reshaped_classifier_face_4", 1, 2304, 1));

        g = new ModelGenerator();
        g.skin("input", 16, new float[] {-K, -K}, new float[] {K * T, K * T}, "obj");
        g.node("Conv", new String[] {"p", g.floats("zw", new float[6], 2, 3, 1, 1), g.floats("sb", new float[] {1.5f, 2.2f}, 2)}, "size");
        g.node("Conv", new String[] {"p", "zw", g.floats("ob", new float[] {0.5f, 0.5f}, 2)}, "off");
        write(dir, "dorrabex-person-192.onnx", g.model(192, 192, "obj", 1, 2, 12, 12, "size", 1, 2, 12, 12, "off", 1, 2, 12, 12));

        picture(dir, "01-blue-circle.png", new Color(40, 90, 200), 0);
        picture(dir, "02-green-square.png", new Color(40, 160, 70), 1);
        picture(dir, "03-purple-triangle.png", new Color(120, 50, 160), 2);
    }

    /** Two logits from the picture's mean colour; the skin-tone logit at index [skinIndex]. */
    private static byte[] classifier(int height, int width, int skinIndex) {
        ModelGenerator g = new ModelGenerator();
        float[] a = new float[2], b = new float[2];
        a[skinIndex] = -K;
        b[skinIndex] = K * T;
        g.skin("input", 0, a, b, "l");
        g.node("Flatten", new String[] {"l"}, "logits", attr("axis", 1));
        return g.model(height, width, "logits", 1, 2);
    }

    /** Mean colour per pool x pool cell (0: whole picture) as "p", then out[j] = a[j] * |mean - skin|^2 + b[j]. */
    private void skin(String in, int pool, float[] a, float[] b, String out) {
        if (pool == 0) node("GlobalAveragePool", new String[] {in}, "p");
        else node("AveragePool", new String[] {in}, "p", attr("kernel_shape", pool, pool), attr("strides", pool, pool));
        node("Sub", new String[] {"p", floats("skin", SKIN, 1, 3, 1, 1)}, "d");
        node("Mul", new String[] {"d", "d"}, "q");
        float[] w = new float[a.length * 3];
        for (int i = 0; i < w.length; i++) w[i] = a[i / 3];
        node("Conv", new String[] {"q", floats(out + "w", w, a.length, 3, 1, 1), floats(out + "b", b, b.length)}, out);
    }

    private static void picture(File dir, String name, Color colour, int shape) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(235, 235, 230));
        g.fillRect(0, 0, 160, 120);
        g.setColor(colour);
        if (shape == 0) g.fillOval(40, 20, 80, 80);
        else if (shape == 1) g.fillRect(40, 20, 80, 80);
        else g.fillPolygon(new int[] {80, 125, 35}, new int[] {20, 100, 100}, 3);
        g.dispose();
        ImageIO.write(image, "png", new File(dir, "screenfilter/" + name));
    }

    private static void write(File dir, String name, byte[] bytes) throws IOException {
        Files.write(new File(dir, name).toPath(), bytes);
    }

    private void node(String op, String[] ins, String out, byte[]... attrs) {
        ByteArrayOutputStream n = new ByteArrayOutputStream();
        for (String i : ins) str(n, 1, i);
        str(n, 2, out);
        str(n, 4, op);
        for (byte[] a : attrs) bytes(n, 5, a);
        nodes.add(n.toByteArray());
    }

    private static byte[] attr(String name, long... values) {
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        str(a, 1, name);
        if (name.equals("axis")) {
            num(a, 3, values[0]);
            num(a, 20, 2);
        } else {
            for (long v : values) num(a, 8, v);
            num(a, 20, 7);
        }
        return a.toByteArray();
    }

    private String floats(String name, float[] values, long... dims) {
        ByteBuffer raw = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) raw.putFloat(v);
        return tensor(name, 1, raw.array(), dims);
    }

    private String longs(String name, long... values) {
        ByteBuffer raw = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (long v : values) raw.putLong(v);
        return tensor(name, 7, raw.array(), values.length);
    }

    private String tensor(String name, int type, byte[] raw, long... dims) {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        for (long d : dims) num(t, 1, d);
        num(t, 2, type);
        str(t, 8, name);
        bytes(t, 9, raw);
        inits.add(t.toByteArray());
        return name;
    }

    /** A model of input "input" [1,3,height,width] and outputs given as name, dims..., name, dims... */
    private byte[] model(int height, int width, Object... outputs) {
        ByteArrayOutputStream g = new ByteArrayOutputStream();
        for (byte[] n : nodes) bytes(g, 1, n);
        str(g, 2, "standin");
        for (byte[] t : inits) bytes(g, 5, t);
        bytes(g, 11, valueInfo("input", 1, 3, height, width));
        for (int i = 0; i < outputs.length; ) {
            String name = (String) outputs[i++];
            List<Integer> dims = new ArrayList<>();
            while (i < outputs.length && outputs[i] instanceof Integer) dims.add((Integer) outputs[i++]);
            bytes(g, 12, valueInfo(name, dims.stream().mapToInt(Integer::intValue).toArray()));
        }
        ByteArrayOutputStream m = new ByteArrayOutputStream(), opset = new ByteArrayOutputStream();
        num(m, 1, 7);
        str(m, 2, "dorrabex-standin");
        bytes(m, 7, g.toByteArray());
        str(opset, 1, "");
        num(opset, 2, 13);
        bytes(m, 8, opset.toByteArray());
        return m.toByteArray();
    }

    private static byte[] valueInfo(String name, int... dims) {
        ByteArrayOutputStream shape = new ByteArrayOutputStream(), tensor = new ByteArrayOutputStream();
        ByteArrayOutputStream type = new ByteArrayOutputStream(), info = new ByteArrayOutputStream();
        for (int d : dims) {
            ByteArrayOutputStream dim = new ByteArrayOutputStream();
            num(dim, 1, d);
            bytes(shape, 1, dim.toByteArray());
        }
        num(tensor, 1, 1);
        bytes(tensor, 2, shape.toByteArray());
        bytes(type, 1, tensor.toByteArray());
        str(info, 1, name);
        bytes(info, 2, type.toByteArray());
        return info.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write((int) v);
    }

    private static void num(ByteArrayOutputStream out, int field, long v) {
        varint(out, (long) field << 3);
        varint(out, v);
    }

    private static void bytes(ByteArrayOutputStream out, int field, byte[] b) {
        varint(out, ((long) field << 3) | 2);
        varint(out, b.length);
        out.write(b, 0, b.length);
    }

    private static void str(ByteArrayOutputStream out, int field, String s) {
        bytes(out, field, s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}

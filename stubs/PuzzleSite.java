// Stand-in for the puzzle website that SudokuGetter reads (http://www.menneske.no/sudoku/<n>/),
// which can't be reached here. Start it with `java stubs/PuzzleSite.java <port>` (0 picks a free
// port) and point the JVM's proxy at it: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// A GET for /sudoku/<n>/ gets a page whose first "div.grid table" holds a fresh puzzle of block
// size n: a solved grid from a shuffled pattern, with about half of its cells left empty.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PuzzleSite {
    private static final Pattern PATH = Pattern.compile("/sudoku/([0-9]+)/?");
    private static final Random RANDOM = new Random();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
            int n = matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
            byte[] body = (n > 0 ? page(n) : "Not found").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(n > 0 ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on port " + server.getAddress().getPort());
    }

    private static String page(int n) {
        int size = n * n;
        List<Integer> rows = shuffledLines(n);
        List<Integer> columns = shuffledLines(n);
        List<Integer> digits = new ArrayList<>();
        for (int digit = 1; digit <= size; digit++) digits.add(digit);
        Collections.shuffle(digits, RANDOM);

        StringBuilder html = new StringBuilder("<html><body><div class=\"grid\"><table><tbody>");
        for (int row : rows) {
            html.append("<tr>");
            for (int column : columns) {
                // The pattern grid: row r is row 0 shifted by n * (r % n) + r / n, valid in every unit.
                int value = digits.get((n * (row % n) + row / n + column) % size);
                html.append("<td>").append(RANDOM.nextBoolean() ? String.valueOf(value) : "").append("</td>");
            }
            html.append("</tr>");
        }
        return html.append("</tbody></table></div></body></html>").toString();
    }

    // Shuffles the bands (or stacks) and the lines inside each of them, which keeps a grid valid.
    private static List<Integer> shuffledLines(int n) {
        List<Integer> bands = new ArrayList<>();
        for (int band = 0; band < n; band++) bands.add(band);
        Collections.shuffle(bands, RANDOM);
        List<Integer> lines = new ArrayList<>();
        for (int band : bands) {
            List<Integer> inBand = new ArrayList<>();
            for (int line = 0; line < n; line++) inBand.add(band * n + line);
            Collections.shuffle(inBand, RANDOM);
            lines.addAll(inBand);
        }
        return lines;
    }
}

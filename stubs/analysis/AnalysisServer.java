/*
 * Stand-in for the Syronex analysis server, which can't be had here. An HTTP server on the JDK's
 * com.sun.net.httpserver that takes the app's four analysis requests, hands the maths to Maxima
 * (Debian package maxima), writes the request and Maxima's results into a one-page PDF with PDFBox
 * and serves it. It answers the PDF's folder as the last line of the body, or "none".
 * Start: mvn test-compile exec:java (port 8080, the one in syronex_url; -Dexec.args=PORT for another).
 */
package analysis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalysisServer {
    /** Only the space-separated tokens that FunctionParser emits may reach the Maxima program. */
    private static final Pattern EXPRESSION = Pattern.compile(
            "(\\s*(%e|%pi|%i|sqrt|ln|exp|a?sin|a?cos|a?tan|sinh|cosh|tanh|abs|x|\\d+\\.?\\d*|[-+*/^()]))+\\s*");
    /** A bound sent by the app: an expression, or minf / inf for an infinite end. */
    private static final Pattern BOUND = Pattern.compile("minf|inf|" + EXPRESSION.pattern());
    /** FunctionParser's interval: [cpar,lower,upper,opar], cpar for a closed end. */
    private static final Pattern INTERVAL = Pattern.compile("\\[(cpar|opar),([^,]+),([^,]+),(cpar|opar)\\]");
    private static final Pattern PDF_PATH = Pattern.compile("/(r\\d+)/syronex\\.pdf");
    /** myeqtype 1 to 4. */
    private static final String[] RELATIONS = {null, "<=", "<", ">=", ">"};

    private final File root;
    private final AtomicInteger requests = new AtomicInteger();

    private AnalysisServer(File root) {
        this.root = root;
    }

    public static HttpServer start(int port) throws IOException {
        AnalysisServer analysis = new AnalysisServer(Files.createTempDirectory("analysis").toFile());
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", analysis::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Analysis server stand-in on http://localhost:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET")) {
            Matcher matcher = PDF_PATH.matcher(path);
            File pdf = new File(new File(root, matcher.matches() ? matcher.group(1) : "-"), "syronex.pdf");
            if (pdf.isFile())
                send(exchange, 200, "application/pdf", Files.readAllBytes(pdf.toPath()));
            else
                send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2)
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        String answer;
        try {
            answer = analyse(path, form);
        } catch (Exception e) {
            answer = "none";
        }
        send(exchange, 200, "text/plain", ("\n" + answer + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Returns the new PDF's folder, or "none" when the input is refused or Maxima fails. */
    private String analyse(String path, Map<String, String> form) throws Exception {
        List<String> lines = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<String> statements = new ArrayList<>();
        String program = "";
        switch (path) {
            case "/and.php": {
                String function = form.get("myfunc");
                Matcher interval = INTERVAL.matcher(String.valueOf(form.get("myinterval")));
                if (!valid(EXPRESSION, function) || !interval.matches()
                        || !valid(BOUND, interval.group(2)) || !valid(BOUND, interval.group(3)))
                    return "none";
                String lower = interval.group(2), upper = interval.group(3);
                program = "f: " + maxima(function) + "$\n";
                lines.add("Function study: f(x) = " + function);
                lines.add("Interval: " + (interval.group(1).equals("cpar") ? "[" : "]") + lower + " ; " + upper
                        + (interval.group(4).equals("cpar") ? "]" : "["));
                labels.add("Derivative: f'(x) = ");
                statements.add("diff(f,x)");
                labels.add("Limit at the lower end " + lower + ": ");
                statements.add(lower.equals("minf") ? "limit(f,x,minf)" : "limit(f,x," + maxima(lower) + ",plus)");
                labels.add("Limit at the upper end " + upper + ": ");
                statements.add(upper.equals("inf") ? "limit(f,x,inf)" : "limit(f,x," + maxima(upper) + ",minus)");
                break;
            }
            case "/and_int.php": {
                String integrand = form.get("myintegral");
                String lower = String.valueOf(form.get("mylowerbound")), upper = String.valueOf(form.get("myupperbound"));
                boolean definite = lower.length() > 0 && upper.length() > 0;
                if (!valid(EXPRESSION, integrand) || (definite && (!valid(BOUND, lower) || !valid(BOUND, upper))))
                    return "none";
                program = "f: " + maxima(integrand) + "$\n";
                lines.add("Integral of f(x) = " + integrand);
                if (definite) {
                    lines.add("From " + lower + " to " + upper);
                    labels.add("Value: ");
                    statements.add("integrate(f,x," + maxima(lower) + "," + maxima(upper) + ")");
                } else {
                    labels.add("Antiderivative: F(x) = ");
                    statements.add("integrate(f,x)");
                }
                break;
            }
            case "/and_eq.php":
            case "/and_ineq.php": {
                String left = form.get("myeq1"), right = form.get("myeq2");
                String relation = "=";
                if (path.equals("/and_ineq.php")) {
                    String type = String.valueOf(form.get("myeqtype"));
                    relation = type.matches("[1-4]") ? RELATIONS[Integer.parseInt(type)] : null;
                }
                if (!valid(EXPRESSION, left) || !valid(EXPRESSION, right) || relation == null)
                    return "none";
                String question = maxima(left) + " " + relation + " " + maxima(right);
                if (relation.equals("=")) {
                    lines.add("Equation: " + left + " = " + right);
                    labels.add("Solutions: ");
                    statements.add("solve(" + question + ", x)");
                } else {
                    program = "load(solve_rat_ineq)$\n";
                    lines.add("Inequation: " + left + " " + relation + " " + right);
                    labels.add("Solution set: ");
                    statements.add("solve_rat_ineq(" + question + ")");
                }
                break;
            }
            default:
                return "none";
        }

        List<String> results = run(program, statements);
        if (results.size() != statements.size() || results.stream().allMatch("none"::equals))
            return "none";
        lines.add("");
        lines.add("Results computed by Maxima:");
        for (int i = 0; i < results.size(); i++)
            lines.add(labels.get(i) + (results.get(i).equals("none") ? "no result" : results.get(i)));

        String folder = "r" + requests.incrementAndGet();
        File directory = new File(root, folder);
        if (!directory.mkdirs())
            return "none";
        writePdf(lines, new File(directory, "syronex.pdf"));
        return folder;
    }

    private static boolean valid(Pattern pattern, String text) {
        return text != null && pattern.matcher(text).matches();
    }

    /** Maxima's name for the natural logarithm is log. */
    private static String maxima(String expression) {
        return expression.replaceAll("\\bln\\b", "log");
    }

    /**
     * Runs the statements in one Maxima session and returns one result line each ("none" where
     * Maxima raised an error), or fewer lines when Maxima itself failed.
     */
    private static List<String> run(String definitions, List<String> statements) throws Exception {
        StringBuilder program = new StringBuilder("display2d:false$ linel:100000$\n"
                // a question to the user ("Is a positive?") becomes an error instead of waiting
                + ":lisp (defun retrieve (m f) (declare (ignore f)) (merror \"asked: ~M\" m))\n"
                + "show(r):=printf(true,\"~&R=~a~%\",if r=[] then \"none\" else string(first(r)))$\n");
        program.append(definitions);
        for (String statement : statements)
            program.append("show(errcatch(").append(statement).append("))$\n");

        File output = File.createTempFile("maxima", ".txt");
        try {
            Process process = new ProcessBuilder("maxima", "--very-quiet", "--batch-string=" + program)
                    .redirectInput(new File("/dev/null")).redirectErrorStream(true).redirectOutput(output).start();
            List<String> results = new ArrayList<>();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return results;
            }
            for (String line : Files.readAllLines(output.toPath(), StandardCharsets.UTF_8))
                if (line.startsWith("R="))
                    results.add(line.substring(2));
            return results;
        } finally {
            output.delete();
        }
    }

    private static void writePdf(List<String> lines, File file) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.setLeading(18);
                content.newLineAtOffset(50, 780);
                content.showText("Syronex analysis");
                content.newLine();
                content.newLine();
                for (String line : lines) {
                    // long results go on as many lines as they need
                    for (int start = 0; start < Math.max(line.length(), 1); start += 85) {
                        content.showText(line.substring(start, Math.min(line.length(), start + 85)));
                        content.newLine();
                    }
                }
                content.endText();
            }
            document.save(file);
        }
    }
}

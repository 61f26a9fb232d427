// Writes a library's R.java from the R.txt in its AAR, as Android's build does for each library
// that an app uses: each resource that R.txt leaves at 0 gets an id of its own, one range per
// type, above the types of the app's own resources. Run by pom.xml as
// java build/LibraryR.java R.txt package outputDir
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LibraryR {
    public static void main(String[] args) throws Exception {
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            // "int id name 0x0", "int[] styleable name { 0x010101a5, 0x0 }", "int styleable name_attr 0"
            String[] part = line.split(" ", 4);
            if (part.length < 4) continue;
            StringBuilder fields = types.computeIfAbsent(part[1], type -> new StringBuilder());
            String value = part[3];
            if (part[0].equals("int[]")) {
                value = "new int[] " + value;
            } else if (!part[1].equals("styleable")) {
                int type = 0x11 + new ArrayList<>(types.keySet()).indexOf(part[1]);
                value = String.format("0x7f%02x%04x", type, fields.chars().filter(c -> c == '\n').count());
            }
            fields.append("        public static ").append(part[0]).append(' ').append(part[2])
                .append(" = ").append(value).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + args[1] + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> out.append("    public static final class ").append(type)
            .append(" {\n").append(fields).append("    }\n"));
        Path file = Path.of(args[2], args[1].replace('.', '/'), "R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, out.append("}\n"));
    }
}

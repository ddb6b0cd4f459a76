/*
 * The recognition behind the stand-in OCR servers (the maker's socket server and the ABBYY Cloud
 * OCR SDK): Debian's tesseract reads the image's text (English), and the lines are sorted into a
 * business card's fields by their look: e-mail, web and phone patterns and the labels printed
 * before them, job and company words, street words, postal codes and country names, and the
 * person's name (a short line of capitalised words, preferably the one the e-mail address names).
 */
package standin.socket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CardOcr {

    /** A card as read; a field the card lacks is "" (or an empty list). */
    public static final class Card {
        public String name = "";
        public String firstName = "";
        public String middleName = "";
        public String lastName = "";
        public String company = "";
        public String jobPosition = "";
        public String jobDepartment = "";
        public final List<String> phones = new ArrayList<>();
        public final List<String> mobiles = new ArrayList<>();
        public final List<String> faxes = new ArrayList<>();
        public final List<String> emails = new ArrayList<>();
        public final List<String> webs = new ArrayList<>();
        /** The address as printed, its lines joined with ", ". */
        public String address = "";
        public String street = "";
        public String city = "";
        public String region = "";
        public String zip = "";
        public String country = "";
        /** The recognised text: its non-blank lines, trimmed, in reading order. */
        public String text = "";

        /** The job line as printed: position and department. */
        public String job() {
            if (jobDepartment.isEmpty()) return jobPosition;
            if (jobPosition.isEmpty()) return jobDepartment;
            return jobPosition + ", " + jobDepartment;
        }
    }

    private static final Pattern EMAIL = Pattern.compile(
            "(?i)(?:\\b(?:e-?mail|mail|e)\\s*:\\s*)?([a-z0-9._%+-]+@[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.[a-z]{2,})");
    private static final Pattern WEB_LABEL = Pattern.compile("(?i)\\b(?:web|website|site|url|internet|w|www)\\s*:\\s*$");
    private static final Pattern WEB = Pattern.compile(
            "(?i)^(https?://)?(www\\.)?([a-z0-9][a-z0-9-]*\\.)+([a-z]{2,})(/\\S*)?$");
    private static final Set<String> TLDS = new HashSet<>(Arrays.asList(
            "com", "net", "org", "biz", "info", "io", "co", "us", "uk", "de", "fr", "it", "es", "nl", "ru", "ua",
            "eu", "ca", "au", "ch", "at", "be", "se", "no", "dk", "fi", "pl", "cz", "in", "jp", "cn", "br", "mx",
            "app", "dev", "ai", "tech", "online", "site", "me", "tv", "pro", "example", "test"));
    private static final Pattern PHONE = Pattern.compile(
            "(?i)(?:\\b(telephone|tel|phone|ph|office|direct|dir|work|fax|mobile|mob|cell|cellular|gsm|handy|[tpwfmc])\\b\\.?\\s*[:.]?\\s*)?"
                    + "(\\+?\\s?\\(?\\d[\\d\\s().\\-/]{5,}\\d)((?:\\s*(?:ext\\.?|x)\\s*\\d{1,5})?)");
    private static final Pattern JOB = Pattern.compile("(?i)\\b(manager|director|engineer|ceo|cto|cfo|coo|cio|cmo|"
            + "president|founder|co-founder|officer|head|chief|vp|vice|sales|marketing|consultant|developer|designer|"
            + "analyst|specialist|assistant|partner|owner|lead|architect|coordinator|representative|executive|"
            + "supervisor|administrator|accountant|attorney|lawyer|agent|advisor|adviser|associate|secretary|"
            + "chairman|principal|programmer|technician|editor|producer|broker|realtor|recruiter|scientist|"
            + "professor|doctor|nurse|intern|trainee|buyer|planner|strategist|evangelist)\\b");
    private static final Pattern DEPARTMENT = Pattern.compile("(?i)\\b(department|dept|division|team)\\b");
    /** Legal forms: a line with one is the company's. */
    private static final Pattern LEGAL_FORM = Pattern.compile("(?i)\\b(inc|ltd|llc|llp|gmbh|corp|corporation|co|"
            + "company|ag|sa|plc|bv|nv|oy|srl|spa|limited|pty|kg)\\b\\.?");
    /** Words of company names, weaker than legal forms (a job line may have them too). */
    private static final Pattern COMPANY = Pattern.compile("(?i)\\b(group|holding|holdings|technologies|"
            + "solutions|systems|industries|enterprises|associates|partners|consulting|labs|studio|agency|bank|"
            + "international|software|services|headquarters)\\b|\\S\\s*&\\s*\\S");
    private static final Pattern SOCIAL = Pattern.compile("(?i)\\b(skype|facebook|twitter|linkedin|instagram|telegram|whatsapp|viber)\\b");
    private static final Pattern STREET = Pattern.compile("(?i)\\b(street|st|str|avenue|ave|av|road|rd|boulevard|"
            + "blvd|lane|ln|drive|dr|way|suite|ste|floor|fl|building|bldg|bld|plaza|square|sq|court|ct|highway|"
            + "hwy|parkway|pkwy|place|pl|box|strasse|straße|platz|weg|allee|ulitsa|ul|prospekt|pr)\\b\\.?");
    private static final Pattern STREET_SUFFIX = Pattern.compile("(?i)\\p{L}{3,}(straße|strasse|str\\.|weg|platz|allee|gasse|ring)\\s*\\d");
    private static final Pattern US_LOCALITY = Pattern.compile("^([\\p{L} .'-]+?),?\\s+([A-Z]{2})\\s+(\\d{5}(?:-\\d{4})?)$");
    private static final Pattern REGION_ZIP = Pattern.compile("^([A-Z]{2})\\s+(\\d{5}(?:-\\d{4})?)$");
    private static final Pattern ZIP_CITY = Pattern.compile("^(\\d{4,6})\\s+(\\p{L}[\\p{L} .'-]*)$");
    private static final Pattern CITY_ZIP = Pattern.compile("^(\\p{L}[\\p{L} .'-]*?)\\s+(\\d{4,6})$");
    private static final Pattern ZIP = Pattern.compile("^\\d{4,6}$");
    private static final Pattern UK_POSTCODE = Pattern.compile("^(?:(\\p{L}[\\p{L} .'-]*?)\\s+)?([A-Z]{1,2}\\d[A-Z\\d]?\\s*\\d[A-Z]{2})$");
    private static final Set<String> COUNTRIES = new HashSet<>(Arrays.asList(
            "usa", "u.s.a.", "united states", "united states of america", "uk", "u.k.", "united kingdom",
            "england", "scotland", "wales", "ireland", "germany", "deutschland", "france", "italy", "spain",
            "portugal", "russia", "ukraine", "canada", "australia", "new zealand", "netherlands", "belgium",
            "switzerland", "austria", "sweden", "norway", "denmark", "finland", "poland", "czech republic",
            "greece", "turkey", "israel", "india", "china", "japan", "singapore", "brazil", "mexico",
            "argentina", "south africa", "belarus", "kazakhstan", "latvia", "lithuania", "estonia"));
    private static final Set<String> TITLES = new HashSet<>(Arrays.asList(
            "mr", "mrs", "ms", "miss", "dr", "prof", "sir", "jr", "sr", "phd", "mba", "md", "ii", "iii", "esq"));
    private static final Set<String> PARTICLES = new HashSet<>(Arrays.asList(
            "van", "von", "der", "den", "de", "da", "di", "del", "della", "du", "la", "le", "bin", "al"));
    private static final Pattern NAME_WORD = Pattern.compile("\\p{Lu}[\\p{L}'’-]*\\.?|\\p{Lu}\\.");

    private CardOcr() {
    }

    /** Whether the bytes start as an image file that tesseract reads (JPEG, PNG, GIF, BMP, TIFF, WebP). */
    public static boolean isImage(byte[] b) {
        if (b == null || b.length < 12) return false;
        if ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) return true;
        if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return true;
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return true;
        if (b[0] == 'B' && b[1] == 'M') return true;
        if (b[0] == 'I' && b[1] == 'I' && b[2] == 42 && b[3] == 0) return true;
        if (b[0] == 'M' && b[1] == 'M' && b[2] == 0 && b[3] == 42) return true;
        return b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P';
    }

    /**
     * The image's text as `tesseract <file> stdout -l eng` prints it. An IOException when the bytes
     * are no image, or tesseract cannot read them.
     */
    public static String recognize(byte[] image) throws IOException {
        if (!isImage(image)) throw new IOException("not an image file");
        File file = File.createTempFile("card", ".img");
        try {
            Files.write(file.toPath(), image);
            // Only English is read here ("-l eng"), unlike the ABBYY Cloud OCR SDK's business card
            // processing, which takes the card's language as a parameter.
            ProcessBuilder pb = new ProcessBuilder("tesseract", file.getAbsolutePath(), "stdout", "-l", "eng");
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process p = pb.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            try {
                if (!p.waitFor(120, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    throw new IOException("tesseract took too long");
                }
            } catch (InterruptedException e) {
                p.destroyForcibly();
                throw new IOException("interrupted");
            }
            if (p.exitValue() != 0) throw new IOException("tesseract cannot read the image (exit " + p.exitValue() + ")");
            return out.toString(StandardCharsets.UTF_8);
        } finally {
            file.delete();
        }
    }

    /** Recognises the image and sorts its text into a card. */
    public static Card read(byte[] image) throws IOException {
        return parse(recognize(image));
    }

    /** Sorts recognised text into a card's fields. */
    public static Card parse(String recognized) {
        Card card = new Card();
        List<String> lines = new ArrayList<>();
        for (String raw : recognized.replace('\f', '\n').split("\\r?\\n")) {
            String line = raw.replaceAll("[\\s\\u00a0]+", " ").trim();
            if (!line.isEmpty()) lines.add(line);
        }
        card.text = String.join("\n", lines);

        // e-mail, web and phone parts come out of every line; what is left is a text line
        List<String> rest = new ArrayList<>();
        for (String line : lines) {
            String left = takeEmails(line, card);
            left = takeWebs(left, card);
            left = takePhones(left, card);
            left = left.replaceAll("^[\\s|•·,;:/\\-–—]+|[\\s|•·,;:/\\-–—]+$", "").trim();
            // messenger and social network lines stay in the text, where the app looks for them
            if (left.replaceAll("[^\\p{L}]", "").length() >= 2 && !SOCIAL.matcher(left).find()) rest.add(left);
        }

        // address lines: street words with a number, postal codes, country names; a line between two
        // address lines joins them
        boolean[] isAddress = new boolean[rest.size()];
        for (int i = 0; i < rest.size(); i++) isAddress[i] = looksLikeAddress(rest.get(i));
        for (int i = 1; i + 1 < rest.size(); i++) {
            if (!isAddress[i] && isAddress[i - 1] && isAddress[i + 1] && !JOB.matcher(rest.get(i)).find()
                    && !rest.get(i).matches(".*\\d.*") && rest.get(i).split(" ").length <= 3) {
                isAddress[i] = true;
            }
        }
        List<String> addressLines = new ArrayList<>();
        List<String> other = new ArrayList<>();
        for (int i = 0; i < rest.size(); i++) {
            if (isAddress[i]) addressLines.add(rest.get(i));
            else other.add(rest.get(i));
        }
        readAddress(addressLines, card);

        // job lines, then the company, then the person's name
        List<String> left = new ArrayList<>();
        for (String line : other) {
            if (DEPARTMENT.matcher(line).find() && card.jobDepartment.isEmpty()) {
                String[] parts = line.split("\\s*,\\s*", 2);
                if (parts.length == 2 && !DEPARTMENT.matcher(parts[0]).find() && card.jobPosition.isEmpty()) {
                    card.jobPosition = parts[0];
                    card.jobDepartment = parts[1];
                } else {
                    card.jobDepartment = line;
                }
            } else if (JOB.matcher(line).find() && !LEGAL_FORM.matcher(line).find() && card.jobPosition.isEmpty()) {
                card.jobPosition = line;
            } else {
                left.add(line);
            }
        }
        String domain = domainLabel(card);
        for (Pattern p : new Pattern[]{LEGAL_FORM, COMPANY}) {
            for (String line : left) {
                if (card.company.isEmpty() && p.matcher(line).find()) card.company = line;
            }
        }
        if (card.company.isEmpty() && domain.length() >= 3) {
            for (String line : left) {
                if (line.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\d]", "").contains(domain)) {
                    card.company = line;
                    break;
                }
            }
        }
        left.remove(card.company);

        // the person's name: a short line of capitalised words, preferably one the e-mail address names
        String local = card.emails.isEmpty() ? "" : card.emails.get(0).substring(0, card.emails.get(0).indexOf('@')).toLowerCase(Locale.ROOT);
        String nameLine = "";
        for (String line : left) {
            if (!looksLikeName(line)) continue;
            if (nameLine.isEmpty()) nameLine = line;
            if (namedBy(line, local)) {
                nameLine = line;
                break;
            }
        }
        if (!nameLine.isEmpty()) {
            left.remove(nameLine);
            card.name = nameLine;
            List<String> words = new ArrayList<>();
            for (String w : nameLine.split(" ")) {
                if (!TITLES.contains(w.toLowerCase(Locale.ROOT).replace(".", "").replace(",", ""))) words.add(w.replaceAll(",$", ""));
            }
            int particle = -1;
            for (int i = 1; i < words.size() - 1 && particle < 0; i++) {
                if (PARTICLES.contains(words.get(i))) particle = i;
            }
            int last = particle > 0 ? particle : words.size() - 1;
            if (!words.isEmpty()) card.firstName = words.get(0);
            if (words.size() > 1) card.lastName = String.join(" ", words.subList(last, words.size()));
            if (last > 1) card.middleName = String.join(" ", words.subList(1, last));
        }
        if (card.company.isEmpty() && !left.isEmpty()) card.company = left.get(0);
        return card;
    }

    private static String takeEmails(String line, Card card) {
        Matcher m = EMAIL.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            if (!card.emails.contains(m.group(1))) card.emails.add(m.group(1));
            m.appendReplacement(sb, " ");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String takeWebs(String line, Card card) {
        StringBuilder left = new StringBuilder();
        for (String token : line.split(" ")) {
            String t = token.replaceAll("^[(<\\[]+|[)>\\],;.]+$", "");
            Matcher m = WEB.matcher(t);
            if (m.matches() && (m.group(1) != null || m.group(2) != null || TLDS.contains(m.group(4).toLowerCase(Locale.ROOT)))
                    && !t.matches("(?i)^(inc|ltd|co|corp)\\..*")) {
                if (!card.webs.contains(t)) card.webs.add(t);
                String before = left.toString();
                Matcher label = WEB_LABEL.matcher(before);
                if (label.find()) left.setLength(label.start());
                left.append(' ');
            } else {
                left.append(token).append(' ');
            }
        }
        return left.toString().trim();
    }

    private static String takePhones(String line, Card card) {
        Matcher m = PHONE.matcher(line);
        StringBuffer sb = new StringBuffer();
        String lastLabel = "";
        while (m.find()) {
            String number = (m.group(2) + m.group(3)).replaceAll("\\s+", " ").trim();
            int digits = m.group(2).replaceAll("\\D", "").length();
            if (digits < 7 || digits > 15) continue;
            String label = m.group(1) == null ? lastLabel : m.group(1).toLowerCase(Locale.ROOT);
            lastLabel = label;
            if (label.equals("fax") || label.equals("f")) card.faxes.add(number);
            else if (label.matches("mobile|mob|cell|cellular|gsm|handy|m|c")) card.mobiles.add(number);
            else card.phones.add(number);
            m.appendReplacement(sb, " ");
        }
        m.appendTail(sb);
        String left = sb.toString();
        // labels left without their number ("Tel / Fax:")
        return left.replaceAll("(?i)\\b(telephone|tel|phone|fax|mobile|mob|cell)\\b\\.?\\s*[:/]?", " ").trim();
    }

    private static boolean looksLikeAddress(String line) {
        if (STREET.matcher(line).find() && line.matches(".*\\d.*")) return true;
        if (STREET_SUFFIX.matcher(line).find()) return true;
        if (line.toLowerCase(Locale.ROOT).matches("(?s).*\\bp\\.?\\s?o\\.?\\s*box\\b.*")) return true;
        for (String segment : line.split("\\s*,\\s*")) {
            if (isLocality(segment) || COUNTRIES.contains(segment.toLowerCase(Locale.ROOT))) return true;
        }
        return US_LOCALITY.matcher(line).matches();
    }

    private static boolean isLocality(String s) {
        return REGION_ZIP.matcher(s).matches() || ZIP_CITY.matcher(s).matches() || CITY_ZIP.matcher(s).matches()
                || ZIP.matcher(s).matches() || UK_POSTCODE.matcher(s).matches() || US_LOCALITY.matcher(s).matches();
    }

    /** Splits the address into street, city, region, postal code and country. */
    private static void readAddress(List<String> lines, Card card) {
        if (lines.isEmpty()) return;
        card.address = String.join(", ", lines);
        List<String> street = new ArrayList<>();
        boolean locality = false;
        for (String segment : card.address.split("\\s*,\\s*")) {
            if (segment.isEmpty()) continue;
            Matcher m;
            if (COUNTRIES.contains(segment.toLowerCase(Locale.ROOT))) {
                card.country = segment;
                locality = true;
            } else if ((m = US_LOCALITY.matcher(segment)).matches()) {
                card.city = m.group(1).trim();
                card.region = m.group(2);
                card.zip = m.group(3);
                locality = true;
            } else if ((m = REGION_ZIP.matcher(segment)).matches()) {
                card.region = m.group(1);
                card.zip = m.group(2);
                locality = true;
            } else if ((m = ZIP_CITY.matcher(segment)).matches() && !STREET.matcher(segment).find()) {
                card.zip = m.group(1);
                card.city = m.group(2).trim();
                locality = true;
            } else if ((m = CITY_ZIP.matcher(segment)).matches() && !STREET.matcher(segment).find()) {
                card.city = m.group(1).trim();
                card.zip = m.group(2);
                locality = true;
            } else if (ZIP.matcher(segment).matches()) {
                card.zip = segment;
                locality = true;
            } else if ((m = UK_POSTCODE.matcher(segment)).matches()) {
                if (m.group(1) != null && card.city.isEmpty()) card.city = m.group(1).trim();
                card.zip = m.group(2);
                locality = true;
            } else if (!segment.matches(".*\\d.*") && !STREET.matcher(segment).find() && (locality || !street.isEmpty())) {
                locality = true;
                if (card.city.isEmpty()) card.city = segment;
                else if (card.region.isEmpty()) card.region = segment;
                else street.add(segment);
            } else {
                street.add(segment);
            }
        }
        card.street = String.join(", ", street);
    }

    private static boolean namedBy(String line, String emailLocal) {
        for (String w : line.toLowerCase(Locale.ROOT).split(" ")) {
            w = w.replaceAll("[^\\p{L}]", "");
            if (w.length() >= 3 && emailLocal.contains(w)) return true;
        }
        return false;
    }

    private static boolean looksLikeName(String line) {
        if (line.length() > 40 || line.matches(".*\\d.*")) return false;
        if (JOB.matcher(line).find() || LEGAL_FORM.matcher(line).find() || COMPANY.matcher(line).find()
                || looksLikeAddress(line)) return false;
        int core = 0;
        for (String w : line.replace(",", "").split(" ")) {
            if (PARTICLES.contains(w) || TITLES.contains(w.toLowerCase(Locale.ROOT).replace(".", ""))) continue;
            if (!NAME_WORD.matcher(w).matches()) return false;
            core++;
        }
        return core >= 2 && core <= 4;
    }

    /** The name part of the first e-mail's or web address's domain ("acme" for ann@mail.acme.com). */
    private static String domainLabel(Card card) {
        String host = "";
        if (!card.emails.isEmpty()) host = card.emails.get(0).substring(card.emails.get(0).indexOf('@') + 1);
        else if (!card.webs.isEmpty()) host = card.webs.get(0).replaceFirst("(?i)^https?://", "").replaceFirst("/.*$", "");
        String[] labels = host.toLowerCase(Locale.ROOT).split("\\.");
        return labels.length >= 2 ? labels[labels.length - 2] : "";
    }
}

/*
 * Stand-in for the app's API server: what it reads from its data files in stubs/server/data
 * (countries and servers, FAQ, products, settings).
 */
package stubs.server;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class Catalog {

    static final class Country {
        String code;
        String city;
        boolean p2p;
        int priority;
        boolean paidOnly;
        final List<Server> servers = new ArrayList<>();
    }

    static final class Server {
        Country country;
        String id;
        String name;
        String ip;
        String ip2;
        int priority;
        boolean antiDpiOnly;

        /** The addresses this server answers on: ip, then ip2 if it has one. */
        List<String> addresses() {
            List<String> list = new ArrayList<>();
            list.add(ip);
            if (!ip2.isEmpty()) {
                list.add(ip2);
            }
            return list;
        }
    }

    static final class Product {
        String type;
        String code;
        String sku;
        int days;
        int bonusDays;
        String price;
        String name;
    }

    final List<Country> countries = new ArrayList<>();
    final List<String[]> questions = new ArrayList<>();
    final List<Product> products = new ArrayList<>();
    final Properties settings = new Properties();

    Catalog(File dir) throws IOException {
        try (Reader r = new FileReader(new File(dir, "server.properties"), StandardCharsets.UTF_8)) {
            settings.load(r);
        }
        Country country = null;
        for (String[] f : lines(new File(dir, "servers.txt"))) {
            if (f[0].equals("country")) {
                country = new Country();
                country.code = f[1];
                country.city = f[2].replace('_', ' ');
                country.p2p = f[3].equals("yes");
                country.priority = Integer.parseInt(f[4]);
                country.paidOnly = f[5].equals("yes");
                countries.add(country);
            } else if (f[0].equals("server") && country != null) {
                Server s = new Server();
                s.country = country;
                s.id = f[1];
                s.name = f[2];
                s.ip = f[3];
                s.ip2 = f[4].equals("-") ? "" : f[4];
                s.priority = Integer.parseInt(f[5]);
                s.antiDpiOnly = f[6].equals("yes");
                country.servers.add(s);
            }
        }
        for (String line : Files.readAllLines(new File(dir, "questions.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("Q:")) {
                questions.add(new String[]{line.substring(2).trim(), ""});
            } else if (line.startsWith("A:") && !questions.isEmpty()) {
                questions.get(questions.size() - 1)[1] = line.substring(2).trim();
            }
        }
        for (String[] f : lines(new File(dir, "products.txt"))) {
            Product p = new Product();
            p.type = f[0];
            p.code = f[1];
            p.sku = f[2];
            p.days = Integer.parseInt(f[3]);
            p.bonusDays = Integer.parseInt(f[4]);
            p.price = f[5].replace('_', ' ');
            p.name = f[6].replace('_', ' ');
            products.add(p);
        }
    }

    /** The non-comment lines of a data file, split on white space. */
    private static List<String[]> lines(File file) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                list.add(line.split("\\s+"));
            }
        }
        return list;
    }

    String setting(String name) {
        return settings.getProperty(name, "");
    }

    int intSetting(String name) {
        return Integer.parseInt(setting(name).trim());
    }

    Server serverById(String id) {
        for (Country c : countries) {
            for (Server s : c.servers) {
                if (s.id.equals(id)) {
                    return s;
                }
            }
        }
        return null;
    }

    Server serverByAddress(String address) {
        for (Country c : countries) {
            for (Server s : c.servers) {
                if (s.addresses().contains(address)) {
                    return s;
                }
            }
        }
        return null;
    }

    Product productBySku(String sku) {
        for (Product p : products) {
            if (p.sku.equals(sku)) {
                return p;
            }
        }
        return null;
    }
}

/*
 * Stand-in of the permission manager service, which is not part of this project. It keeps domains,
 * permissions, roles and grants in memory and answers the calls of PermissionManagerClient, for
 * the tests (in-process, on a free port) and the example. It listens on localhost only.
 * Start it alone: mvn -q test-compile exec:java -Dexec.mainClass=pmgstub.PermissionManagerServiceStub -Dexec.args=8089
 */
package pmgstub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionManagerServiceStub implements HttpHandler {

  private static final ObjectMapper JSON = new ObjectMapper();

  private final Map<String, DomainEntry> domains = new LinkedHashMap<>();
  private final Set<Grant> grants = new LinkedHashSet<>();

  /** A permission or a role; only a role uses the permissions assigned to it. */
  private static final class Item {
    String description;
    final Set<String> permissions = new LinkedHashSet<>();
  }

  private static final class DomainEntry {
    String description;
    final Map<String, Item> permissions = new LinkedHashMap<>();
    final Map<String, Item> roles = new LinkedHashMap<>();

    Map<String, Item> items(boolean role) {
      return role ? roles : permissions;
    }
  }

  /** A permission (role false) or a role granted to a user in a domain and scope. */
  private record Grant(String user, String domain, String scope, boolean role, String name) {}

  private static final class Failure extends RuntimeException {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new PermissionManagerServiceStub());
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]));
    System.out.println("Permission manager stand-in on http://localhost:" + server.getAddress().getPort());
  }

  @Override
  public synchronized void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    Object answer;
    try {
      byte[] bytes = exchange.getRequestBody().readAllBytes();
      JsonNode body = bytes.length == 0 ? null : JSON.readTree(bytes);
      answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"), body);
    } catch (Failure f) {
      status = f.status;
      answer = f.getMessage();
    } catch (JsonProcessingException e) {
      status = 400;
      answer = "Bad body: " + e.getOriginalMessage();
    }
    if (answer == null) {
      exchange.sendResponseHeaders(204, -1);
    } else {
      boolean text = answer instanceof String;
      byte[] out = text ? ((String) answer).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(answer);
      exchange.getResponseHeaders().set("Content-Type", text ? "text/plain" : "application/json");
      exchange.sendResponseHeaders(status, out.length);
      exchange.getResponseBody().write(out);
    }
    exchange.close();
  }

  private Object route(String method, String[] p, JsonNode body) {
    String call = method + " " + String.join("/", p);
    if (call.equals("GET /health")) {
      return "UP";
    }
    if (p.length < 4 || !p[1].equals("api") || !p[2].equals("v1")) {
      throw new Failure(404, "No such path");
    }
    switch (call.replace("/api/v1/", "/")) {
      case "POST /access/permit" -> permit(body, true);
      case "PATCH /access/revoke" -> permit(body, false);
      case "PATCH /access/revoke/user" -> {
        String user = required(body, "userId");
        grants.removeIf(g -> g.user().equals(user));
      }
      case "PATCH /access/revoke/scope" -> {
        String scope = required(body, "scope");
        grants.removeIf(g -> g.scope().equals(scope));
      }
      case "POST /access/check" -> {
        return JSON.createObjectNode().put("permitted", permitted(required(body, "userId"),
            required(body, "domain"), required(body, "permission"), required(body, "scope")));
      }
      case "POST /access/permits/search" -> {
        return search(required(body, "userId"), required(body, "scope"));
      }
      case "POST /access/scopes" -> {
        return scopes(required(body, "userId"), required(body, "domain"), required(body, "permission"));
      }
      case "POST /integration/perform" -> perform(body);
      default -> {
        if (p[3].equals("domains")) {
          return domains(method, p, body);
        }
        throw new Failure(404, "No such path");
      }
    }
    return null;
  }

  private Object domains(String method, String[] p, JsonNode body) {
    if (p.length == 4 && method.equals("POST")) {
      String name = required(body, "name");
      createDomain(name, text(body, "description"));
      return domainJson(name);
    }
    if (p.length == 5) {
      switch (method) {
        case "GET":
          return domainJson(p[4]);
        case "PUT":
          return domainJson(updateDomain(p[4], text(body, "name"), text(body, "description")));
        case "DELETE":
          deleteDomain(p[4]);
          return null;
        default:
          throw new Failure(405, method + " not allowed");
      }
    }
    boolean role = p.length > 5 && p[5].equals("roles");
    if (p.length < 6 || !(role || p[5].equals("permissions"))) {
      throw new Failure(404, "No such path");
    }
    if (p.length == 6 && method.equals("POST")) {
      String name = required(body, "name");
      createItem(p[4], role, name, text(body, "description"));
      return itemJson(p[4], role, name);
    }
    if (p.length == 7) {
      switch (method) {
        case "GET":
          return itemJson(p[4], role, p[6]);
        case "PUT":
          return itemJson(p[4], role, updateItem(p[4], role, p[6], text(body, "name"), text(body, "description")));
        case "DELETE":
          deleteItem(p[4], role, p[6]);
          return null;
        default:
          throw new Failure(405, method + " not allowed");
      }
    }
    throw new Failure(404, "No such path");
  }

  private DomainEntry domain(String name) {
    DomainEntry domain = domains.get(name);
    if (domain == null) {
      throw new Failure(404, "Domain " + name + " not found");
    }
    return domain;
  }

  private Item item(String domain, boolean role, String name) {
    Item item = domain(domain).items(role).get(name);
    if (item == null) {
      throw new Failure(404, (role ? "Role " : "Permission ") + name + " not found in domain " + domain);
    }
    return item;
  }

  private void createDomain(String name, String description) {
    if (domains.containsKey(name)) {
      throw new Failure(409, "Domain " + name + " exists");
    }
    DomainEntry domain = new DomainEntry();
    domain.description = description;
    domains.put(name, domain);
  }

  /** Sets the description and, when name is given and differs, renames the domain. */
  private String updateDomain(String oldName, String name, String description) {
    DomainEntry domain = domain(oldName);
    String newName = name == null || name.isBlank() ? oldName : name;
    if (!newName.equals(oldName)) {
      if (domains.containsKey(newName)) {
        throw new Failure(409, "Domain " + newName + " exists");
      }
      domains.put(newName, domains.remove(oldName));
      replaceGrants(g -> g.domain().equals(oldName),
          g -> new Grant(g.user(), newName, g.scope(), g.role(), g.name()));
    }
    domain.description = description;
    return newName;
  }

  private void deleteDomain(String name) {
    domain(name);
    domains.remove(name);
    grants.removeIf(g -> g.domain().equals(name));
  }

  private void createItem(String domain, boolean role, String name, String description) {
    Map<String, Item> items = domain(domain).items(role);
    if (items.containsKey(name)) {
      throw new Failure(409, (role ? "Role " : "Permission ") + name + " exists in domain " + domain);
    }
    Item item = new Item();
    item.description = description;
    items.put(name, item);
  }

  /** Sets the description and, when name is given and differs, renames the permission or role. */
  private String updateItem(String domain, boolean role, String oldName, String name, String description) {
    Item item = item(domain, role, oldName);
    String newName = name == null || name.isBlank() ? oldName : name;
    if (!newName.equals(oldName)) {
      Map<String, Item> items = domains.get(domain).items(role);
      if (items.containsKey(newName)) {
        throw new Failure(409, (role ? "Role " : "Permission ") + newName + " exists in domain " + domain);
      }
      items.put(newName, items.remove(oldName));
      if (!role) {
        domains.get(domain).roles.values().stream().filter(r -> r.permissions.remove(oldName))
            .forEach(r -> r.permissions.add(newName));
      }
      replaceGrants(g -> g.domain().equals(domain) && g.role() == role && g.name().equals(oldName),
          g -> new Grant(g.user(), domain, g.scope(), role, newName));
    }
    item.description = description;
    return newName;
  }

  private void deleteItem(String domain, boolean role, String name) {
    item(domain, role, name);
    domains.get(domain).items(role).remove(name);
    if (!role) {
      domains.get(domain).roles.values().forEach(r -> r.permissions.remove(name));
    }
    grants.removeIf(g -> g.domain().equals(domain) && g.role() == role && g.name().equals(name));
  }

  private void replaceGrants(java.util.function.Predicate<Grant> which,
                             java.util.function.UnaryOperator<Grant> change) {
    List<Grant> changed = grants.stream().filter(which).map(change).toList();
    grants.removeIf(which);
    grants.addAll(changed);
  }

  /** Grants (or revokes) the permits of a PermitRequest; a grant needs every name to exist. */
  private void permit(JsonNode body, boolean grant) {
    String user = required(body, "userId");
    String scope = required(body, "scope");
    List<Grant> asked = new ArrayList<>();
    for (JsonNode permit : body.path("permits")) {
      String domain = required(permit, "domain");
      for (boolean role : new boolean[] {false, true}) {
        for (String name : strings(permit, role ? "roles" : "permissions")) {
          if (grant) {
            item(domain, role, name);
          }
          asked.add(new Grant(user, domain, scope, role, name));
        }
      }
    }
    if (grant) {
      grants.addAll(asked);
    } else {
      asked.forEach(grants::remove);
    }
  }

  /** True when the user holds the permission in the scope, directly or through a granted role. */
  private boolean permitted(String user, String domain, String permission, String scope) {
    DomainEntry entry = domains.get(domain);
    return entry != null && grants.stream().anyMatch(g -> g.user().equals(user)
        && g.domain().equals(domain) && g.scope().equals(scope)
        && (g.role() ? entry.roles.get(g.name()).permissions.contains(permission) : g.name().equals(permission)));
  }

  private List<ObjectNode> search(String user, String scope) {
    List<ObjectNode> found = new ArrayList<>();
    domains.forEach((domain, entry) -> entry.permissions.keySet().stream()
        .filter(permission -> permitted(user, domain, permission, scope))
        .forEach(permission -> found.add(itemJson(domain, false, permission))));
    return found;
  }

  private ObjectNode scopes(String user, String domain, String permission) {
    ObjectNode answer = JSON.createObjectNode();
    grants.stream().filter(g -> g.user().equals(user) && g.domain().equals(domain)).map(Grant::scope)
        .distinct().filter(scope -> permitted(user, domain, permission, scope))
        .forEach(answer.putArray("scopes")::add);
    return answer;
  }

  /** Applies the integrations in order; the first that can't be applied stops the rest. */
  private void perform(JsonNode body) {
    if (body == null || !body.isArray()) {
      throw new Failure(400, "A list of integrations is expected");
    }
    for (JsonNode integration : body) {
      String entity = required(integration, "entity");
      String action = required(integration, "action");
      JsonNode data = integration.path("data");
      boolean role = entity.equals("role");
      try {
        switch (entity + ":" + action) {
          case "domain:create" -> createDomain(required(data, "name"), text(data, "description"));
          case "domain:update" -> updateDomain(required(data, "oldName"), text(data, "name"), text(data, "description"));
          case "domain:delete" -> deleteDomain(required(data, "name"));
          case "permission:create", "role:create" ->
              createItem(required(data, "domain"), role, required(data, "name"), text(data, "description"));
          case "permission:update", "role:update" -> updateItem(required(data, "domain"), role,
              required(data, "oldName"), text(data, "name"), text(data, "description"));
          case "permission:delete", "role:delete" -> deleteItem(required(data, "domain"), role, required(data, "name"));
          case "permission_role_relation:create" -> {
            String domain = required(data, "domain");
            Item target = item(domain, true, required(data, "role"));
            List<String> permissions = strings(data, "permissions");
            permissions.forEach(permission -> item(domain, false, permission));
            target.permissions.addAll(permissions);
          }
          default -> throw new Failure(400, "Unsupported integration " + entity + " " + action);
        }
      } catch (Failure f) {
        throw new Failure(f.status, "Integration " + text(integration, "id") + " failed: " + f.getMessage());
      }
    }
  }

  private ObjectNode domainJson(String name) {
    return JSON.createObjectNode().put("name", name).put("description", domain(name).description);
  }

  private ObjectNode itemJson(String domain, boolean role, String name) {
    ObjectNode json = JSON.createObjectNode();
    if (!role) {
      json.put("domain", domain);
    }
    return json.put("name", name).put("description", item(domain, role, name).description);
  }

  private static String text(JsonNode node, String field) {
    JsonNode value = node == null ? null : node.get(field);
    return value == null || value.isNull() ? null : value.asText();
  }

  private static String required(JsonNode node, String field) {
    String value = text(node, field);
    if (value == null) {
      throw new Failure(400, field + " is required");
    }
    return value;
  }

  private static List<String> strings(JsonNode node, String field) {
    List<String> values = new ArrayList<>();
    node.path(field).forEach(value -> values.add(value.asText()));
    return values;
  }
}

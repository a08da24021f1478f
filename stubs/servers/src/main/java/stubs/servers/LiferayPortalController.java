// Plain stand-in for the Liferay 6.2 portal's SOAP services (/api/axis/Portal_CompanyService,
// Portal_GroupService, Portal_UserService, Portal_OrganizationService) that the JOBS server's SUST
// portal jobs call through the Liferay client (Axis 1.4, rpc/encoded). Only the operations the jobs
// call are served: one company (web id digitalcampus.com) with its Guest group and API user, and
// users and organizations kept in memory; GET /api/axis/portal lists them. Calls must carry the API
// user's basic credentials (the client takes them from the URL). Arguments are read by position.
package stubs.servers;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RestController
public class LiferayPortalController {

	private static final Logger log = LoggerFactory.getLogger(LiferayPortalController.class);

	private static final String WEB_ID = "digitalcampus.com";
	private static final long COMPANY_ID = 10154L;
	private static final long GUEST_GROUP_ID = 10182L;
	private static final long API_USER_ID = 10198L;

	private final String apiUsername;
	private final String apiPassword;
	private final AtomicLong nextId = new AtomicLong(20000);
	private final Map<Long, JSONObject> users = new LinkedHashMap<>();
	private final Map<Long, JSONObject> organizations = new LinkedHashMap<>();

	public LiferayPortalController(@Value("${stubs.portal.api.username:portal.api}") String apiUsername,
			@Value("${stubs.portal.api.password:portal-secret}") String apiPassword) {
		this.apiUsername = apiUsername;
		this.apiPassword = apiPassword;
	}

	@PostMapping(value = "/api/axis/{service}", produces = "text/xml;charset=UTF-8")
	public synchronized ResponseEntity<String> call(@PathVariable String service, @RequestBody byte[] body,
			@RequestHeader(value = "Authorization", required = false) String authorization) throws Exception {
		String expected = "Basic " + Base64.getEncoder().encodeToString((apiUsername + ":" + apiPassword).getBytes(StandardCharsets.UTF_8));
		// Only the one configured username and password pass here, unlike Liferay, which checks
		// basic credentials against its own users.
		if (!expected.equals(authorization)) {
			return fault("Authenticated access required");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		Element soapBody = firstElement(envelope, "Body");
		Element call = firstElement(soapBody, null);
		String operation = call.getLocalName();
		// the client sends boxed values as multiRefs beside the call: <arg href="#id0"/> ... <multiRef id="id0">
		Map<String, String> multiRefs = new LinkedHashMap<>();
		for (Node node = soapBody.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).hasAttribute("id")) {
				multiRefs.put("#" + ((Element) node).getAttribute("id"), node.getTextContent());
			}
		}
		List<String> args = new ArrayList<>();
		for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				String href = ((Element) node).getAttribute("href");
				args.add(href.isEmpty() ? node.getTextContent() : multiRefs.getOrDefault(href, ""));
			}
		}
		log.info("portal {}.{} {}", service, operation, args.size() > 12 ? args.subList(0, 12) + "..." : args);
		switch (service + "." + operation) {
			case "Portal_CompanyService.getCompanyByWebId":
				return WEB_ID.equals(args.get(0)) ? reply(operation, bean("CompanySoap", "companyId", COMPANY_ID, "webId", WEB_ID)) : fault("No Company exists with the key {webId=" + args.get(0) + "}");
			case "Portal_GroupService.getGroup":
				// The companyId argument is ignored and only the name Guest is found, unlike
				// Liferay, which looks a group up by company and name.
				return "Guest".equals(args.get(1)) ? reply(operation, bean("GroupSoap", "groupId", GUEST_GROUP_ID, "companyId", COMPANY_ID, "name", "Guest")) : fault("No Group exists with the name " + args.get(1));
			case "Portal_UserService.getUserIdByScreenName":
				return apiUsername.equals(args.get(1)) ? reply(operation, value("long", API_USER_ID)) : userByScreenName(operation, args.get(1), true);
			case "Portal_UserService.getUserByScreenName":
				// Only users kept through addUser or updateUser are found, so the API user itself
				// gives a fault here, unlike Liferay, which returns it.
				return userByScreenName(operation, args.get(1), false);
			case "Portal_UserService.addUser":
				// A screen name that is already kept is added again under a new ID, unlike
				// Liferay, which refuses a duplicate screen name; of the arguments, only screen
				// name, email address and first name are kept.
				return saveUser(operation, nextId.getAndIncrement(), args.get(5), args.get(6), args.get(10));
			case "Portal_UserService.updateUser":
				return users.containsKey(Long.parseLong(args.get(0))) ? saveUser(operation, Long.parseLong(args.get(0)), args.get(7), args.get(8), args.get(15))
						: fault("No User exists with the primary key " + args.get(0));
			case "Portal_UserService.deleteUser":
				return users.remove(Long.parseLong(args.get(0))) != null ? reply(operation, null) : fault("No User exists with the primary key " + args.get(0));
			case "Portal_OrganizationService.addOrganization":
				// Only the parent ID, name and type are kept, and a name already used is added
				// again, unlike Liferay, which refuses a duplicate organization name.
				return saveOrganization(operation, nextId.getAndIncrement(), Long.parseLong(args.get(0)), args.get(1), args.get(2));
			case "Portal_OrganizationService.updateOrganization":
				return organizations.containsKey(Long.parseLong(args.get(0)))
						? saveOrganization(operation, Long.parseLong(args.get(0)), Long.parseLong(args.get(1)), args.get(2), args.get(3))
						: fault("No Organization exists with the primary key " + args.get(0));
			case "Portal_OrganizationService.getOrganizationId":
				long found = organizations.values().stream().filter(o -> args.get(1).equals(o.getString("name")))
						.mapToLong(o -> o.getLongValue("organizationId")).findFirst().orElse(0L);
				return reply(operation, value("long", found));
			case "Portal_OrganizationService.deleteOrganization":
				// The organization is removed even when it has users or child organizations,
				// unlike Liferay, which refuses to delete one that has either.
				return organizations.remove(Long.parseLong(args.get(0))) != null ? reply(operation, null) : fault("No Organization exists with the primary key " + args.get(0));
			default:
				return fault("not served by the stand-in: " + service + "." + operation);
		}
	}

	@GetMapping("/api/axis/portal")
	public synchronized JSONObject portal() {
		JSONObject data = new JSONObject(true);
		data.put("users", new ArrayList<>(users.values()));
		data.put("organizations", new ArrayList<>(organizations.values()));
		return Reply.ok(data);
	}

	private ResponseEntity<String> userByScreenName(String operation, String screenName, boolean idOnly) {
		for (JSONObject user : users.values()) {
			if (user.getString("screenName").equals(screenName)) {
				return reply(operation, idOnly ? value("long", user.getLongValue("userId")) : userSoap(user));
			}
		}
		return fault("No User exists with the key {companyId=" + COMPANY_ID + ", screenName=" + screenName + "}");
	}

	private ResponseEntity<String> saveUser(String operation, long userId, String screenName, String emailAddress, String firstName) {
		JSONObject user = new JSONObject(true);
		user.put("userId", userId);
		user.put("screenName", screenName);
		user.put("emailAddress", emailAddress);
		user.put("firstName", firstName);
		users.put(userId, user);
		return reply(operation, userSoap(user));
	}

	private ResponseEntity<String> saveOrganization(String operation, long organizationId, long parentOrganizationId, String name, String type) {
		JSONObject organization = new JSONObject(true);
		organization.put("organizationId", organizationId);
		organization.put("parentOrganizationId", parentOrganizationId);
		organization.put("name", name);
		organization.put("type", type);
		organizations.put(organizationId, organization);
		return reply(operation, bean("OrganizationSoap", "organizationId", organizationId, "parentOrganizationId", parentOrganizationId,
				"companyId", COMPANY_ID, "name", name, "type", type));
	}

	private static String userSoap(JSONObject user) {
		return bean("UserSoap", "userId", user.getLongValue("userId"), "companyId", COMPANY_ID, "screenName", user.getString("screenName"),
				"emailAddress", user.getString("emailAddress"), "firstName", user.getString("firstName"));
	}

	/** An encoded model bean: its fields in order, typed long or string. */
	private static String bean(String type, Object... fields) {
		StringBuilder xml = new StringBuilder(" xsi:type=\"ns2:" + type + "\" xmlns:ns2=\"http://model.portal.liferay.com\">");
		for (int i = 0; i < fields.length; i += 2) {
			boolean number = fields[i + 1] instanceof Long;
			xml.append('<').append(fields[i]).append(" xsi:type=\"xsd:").append(number ? "long" : "string").append("\">")
					.append(escape(String.valueOf(fields[i + 1]))).append("</").append(fields[i]).append('>');
		}
		return xml.toString();
	}

	private static String value(String type, Object value) {
		return " xsi:type=\"xsd:" + type + "\">" + value;
	}

	private static ResponseEntity<String> reply(String operation, String returned) {
		String result = returned == null ? "" : "<" + operation + "Return" + returned + "</" + operation + "Return>";
		return ResponseEntity.ok(envelope("<ns1:" + operation + "Response soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:ns1=\"urn:http.service.portal.liferay.com\">" + result + "</ns1:" + operation + "Response>"));
	}

	private static ResponseEntity<String> fault(String message) {
		log.info("portal fault: {}", message);
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(envelope("<soapenv:Fault><faultcode>soapenv:Server.userException</faultcode>"
				+ "<faultstring>" + escape(message) + "</faultstring></soapenv:Fault>"));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Element firstElement(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
				return (Element) node;
			}
		}
		throw new IllegalArgumentException("no " + localName + " in " + parent.getLocalName());
	}
}

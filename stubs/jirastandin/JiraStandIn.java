// Stand-in for Jira as the host of the add-on. It reads atlassian-plugin.xml, gives the add-on an
// in-memory H2 database through the real Active Objects, an in-memory user directory (users.txt)
// and the other Jira stand-ins, creates the add-on's classes in a Spring context as Jira does, and
// serves its REST resources and pages on localhost. Sign-in is HTTP Basic, the password unchecked.
// The licence manager is handed over as it is: unlicensed.
package jirastandin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.H2DatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableAnnotationTableNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.h2.jdbcx.JdbcDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JiraStandIn {

    private static final String ADD_ON_PACKAGE = "com.dramevik.jira.newspopup";
    private static final Pattern PAGE = Pattern.compile("/secure/([^/!]+)(!default)?\\.jspa");
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final Element descriptor;
    private final UserManager userManager = new UserManager();
    private final JiraAuthenticationContext authenticationContext = new JiraAuthenticationContext();
    private final I18nHelper i18nHelper;
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final VelocityEngine velocity = new VelocityEngine();

    public JiraStandIn(String baseUrl) throws Exception {
        try (InputStream in = JiraStandIn.class.getResourceAsStream("/atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        loadUsers();
        i18nHelper = new I18nHelper(ResourceBundle.getBundle(named(elements(descriptor, "resource"), "type", "i18n").getAttribute("location")));
        for (Object service : new Object[]{new ActiveObjects(entityManager()), authenticationContext, userManager,
                new GroupManager(userManager), new UserSearchService(userManager), new GroupPickerSearchService(userManager),
                new GlobalPermissionManager(), new AvatarService(baseUrl), i18nHelper, new PluginSettingsFactory(), new PluginLicenseManager()}) {
            context.getBeanFactory().registerSingleton(service.getClass().getName(), service);
        }
        context.scan(ADD_ON_PACKAGE);
        context.refresh();
        velocity.setProperty("resource.loaders", "class");
        velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        velocity.init();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("jira.port", 2990);
        new JiraStandIn(System.getProperty("jira.baseurl", "http://localhost:" + port)).serve(port);
        System.out.println("Jira stand-in serving the add-on on http://localhost:" + port + "/");
    }

    /** A component of the host or the add-on, as the Spring context holds it. */
    public <T> T getComponent(Class<T> type) {
        return context.getBean(type);
    }

    /** Serves the REST resources and the action pages on loopback, each request as its Basic user. */
    public HttpServer serve(int port) throws IOException {
        Element rest = elements(descriptor, "rest").get(0);
        ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class)
                .registerInstances(context.getBeansWithAnnotation(Path.class).values().toArray());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Filter signIn = new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                authenticationContext.setLoggedInUser(basicUser(exchange.getRequestHeaders().getFirst("Authorization")));
                try {
                    chain.doFilter(exchange);
                } finally {
                    authenticationContext.setLoggedInUser(null);
                }
            }

            @Override
            public String description() {
                return "HTTP Basic sign-in, password unchecked";
            }
        };
        server.createContext("/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version"),
                ContainerFactory.createContainer(JdkHttpHandlerContainer.class, resources)).getFilters().add(signIn);
        server.createContext("/secure/", this::servePage).getFilters().add(signIn);
        server.start();
        return server;
    }

    /**
     * Creates the action of the alias for this request, calls doDefault() and renders the view that
     * the descriptor maps to its result; null when no action has the alias.
     */
    public String page(String alias) throws Exception {
        Element action = named(elements(descriptor, "action"), "alias", alias);
        if (action == null) {
            return null;
        }
        Object instance = context.getAutowireCapableBeanFactory().createBean(Class.forName(action.getAttribute("name")));
        // Each alias is handled by doDefault() here, whether or not the path carries !default.
        // Jira's webwork calls doDefault() only for the !default command; otherwise it runs
        // execute(), with its validation and doExecute().
        String result = ((JiraWebActionSupport) instance).doDefault();
        Element view = named(elements(action, "view"), "name", result);
        if (view == null) {
            throw new IllegalStateException("No view for result " + result + " of " + alias);
        }
        // The template is given only i18n in this stub. Jira's webwork Velocity views also receive
        // the action itself as $action, so a template that reads the action's values finds nothing
        // here.
        VelocityContext values = new VelocityContext();
        values.put("i18n", i18nHelper);
        StringWriter html = new StringWriter();
        velocity.getTemplate(view.getTextContent().trim()).merge(values, html);
        return html.toString();
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /** The first element whose attribute has the value, or null. */
    private static Element named(List<Element> elements, String attribute, String value) {
        return elements.stream().filter(element -> element.getAttribute(attribute).equals(value)).findFirst().orElse(null);
    }

    private void servePage(HttpExchange exchange) throws IOException {
        Matcher matcher = PAGE.matcher(exchange.getRequestURI().getPath());
        String html = null;
        int status = 200;
        try {
            html = matcher.matches() ? page(matcher.group(1)) : null;
        } catch (Exception e) {
            html = e.toString();
            status = 500;
        }
        if (html == null) {
            html = "Not found";
            status = 404;
        }
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The directory's user named by Basic credentials; anonymous (null) without them or for an unknown name. */
    private ApplicationUser basicUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        // The user is signed in here even if inactive, and an unknown name falls back to
        // anonymous. Jira refuses sign-in to inactive users and answers Basic credentials it
        // cannot verify with 401.
        return userManager.getUserByName(credentials.split(":", 2)[0]);
    }

    /** Each line of users.txt: name, active or inactive, groups separated by commas. */
    private void loadUsers() throws IOException {
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(JiraStandIn.class.getResourceAsStream("users.txt"), StandardCharsets.UTF_8))) {
            lines.lines().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#")).map(line -> line.split("\\s+"))
                    .forEach(fields -> userManager.addUser(new ApplicationUser(fields[0], fields[1].equals("active"), Set.of(fields[2].split(",")))));
        }
    }

    /** The real Active Objects on a new in-memory H2 database, with the descriptor's entities migrated. */
    @SuppressWarnings("unchecked")
    private EntityManager entityManager() throws SQLException, ClassNotFoundException {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:jira" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        DisposableDataSource dataSource = (DisposableDataSource) Proxy.newProxyInstance(JiraStandIn.class.getClassLoader(),
                new Class<?>[]{DisposableDataSource.class}, (proxy, method, args) -> method.getName().equals("dispose") ? null : method.invoke(h2, args));
        EntityManager entityManager = new EntityManager(new H2DatabaseProvider(dataSource), new EntityManagerConfiguration() {
            @Override
            public boolean useWeakCache() {
                return false;
            }

            @Override
            public NameConverters getNameConverters() {
                return ATLASSIAN_NAMES;
            }

            @Override
            public SchemaConfiguration getSchemaConfiguration() {
                return new DefaultSchemaConfiguration();
            }

            @Override
            public EntityInfoResolverFactory getEntityInfoResolverFactory() {
                return new SimpleEntityInfoResolverFactory();
            }
        });
        List<Class<?>> entities = new ArrayList<>();
        for (Element entity : elements(elements(descriptor, "ao").get(0), "entity")) {
            entities.add(Class.forName(entity.getTextContent().trim()));
        }
        entityManager.migrate(entities.toArray(new Class[0]));
        return entityManager;
    }

    private static final NameConverters ATLASSIAN_NAMES = new NameConverters() {
        private final TableNameConverter tables = new TableAnnotationTableNameConverter(new AtlassianTableNameConverter(name -> "AO_NEWSPOPUP_" + name));
        private final FieldNameConverter fields = new AtlassianFieldNameConverter();

        @Override
        public TableNameConverter getTableNameConverter() {
            return tables;
        }

        @Override
        public FieldNameConverter getFieldNameConverter() {
            return fields;
        }

        @Override
        public SequenceNameConverter getSequenceNameConverter() {
            return new AtlassianSequenceNameConverter();
        }

        @Override
        public TriggerNameConverter getTriggerNameConverter() {
            return new AtlassianTriggerNameConverter();
        }

        @Override
        public IndexNameConverter getIndexNameConverter() {
            return new AtlassianIndexNameConverter();
        }

        @Override
        public UniqueNameConverter getUniqueNameConverter() {
            return new AtlassianUniqueNameConverter();
        }
    };
}

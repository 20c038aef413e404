/*
 * Bootstraps the persistence layer through a lazily created singleton that starts a shared
 * BeanShell interpreter and background tasks, then reads each jape-cfg.xml found on the context
 * class path. For each descriptor it loads the parameters first, creating the optional listeners
 * they name, and then the metadata providers, building and registering one EntityDAO per entity. A
 * provider that names a parent is queued in waitingByParent until that parent finishes, and is
 * then initialized in the same call chain. After start(), JBoss EJB deployer notifications make
 * each deployed jar that carries META-INF/jape-cfg.xml go through the same provider loading, with
 * its entity beans passed in as metadata. stop() removes the listener, ends the tasks and clears
 * the singletons.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bsh.BSHScriptlet;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.ejbcontainer.EntityCacheResizer;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.metadata.EJBEntityMetadata;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.metadata.mbean.MetaDataLoader;
import br.com.meldaria.jape.sql.JDBCResourcesMonitor;

import com.meldaria.util.ClasspathUtils;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.jboss.deployment.DeploymentInfo;
import org.jboss.metadata.ApplicationMetaData;
import org.jboss.metadata.BeanMetaData;
import org.jboss.mx.util.MBeanServerLocator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Jape implements JapeMBean {

    /**
     * Read once, when the class loads; when false, debug() never calls the supplier, so the
     * message is never built.
     */
    public static final boolean DEBUG_LOG_ENABLED = Boolean.getBoolean("jape.enable.debug.log");

    /**
     * Stays 0 until initialize() has loaded the providers; volatile so the unlocked checks in
     * initialize() and getSingleton() see the value written under the lock.
     */
    private static volatile byte initFlag = 0;
    private static volatile Jape singleton;
    /**
     * Provider name to MetaDataProvider for every provider already initialized; loadProviders
     * checks it to decide whether a child can start at once.
     */
    private Map initializedProviders;
    /**
     * Parent provider name to the collection of providers waiting for it; the collection is read
     * when that parent finishes initializing.
     */
    private Map waitingByParent;
    /**
     * Name to trimmed text of every param element read so far; a later descriptor overwrites a
     * name already present.
     */
    private Map params;
    /**
     * The name, listener and filter are kept so stop() can pass the same triple to
     * removeNotificationListener.
     */
    private ObjectName ejbDeployerName;
    private EJBModuleCreatedListener eJBModuleCreatedListener;
    private EJBModuleCreatedFilter eJBModuleCreatedFilter;
    private JapeSessionLifeCycle sessionLifeCycle;
    /**
     * Static, so a single lock guards singleton creation for every caller.
     */
    private static final Lock locker = new ReentrantLock();

    /**
     * Stays null unless the global.transaction.listener parameter names a class that can be
     * instantiated.
     */
    private ITransactionListener globalTransactionListener;

    public Jape() {
        initializedProviders = new HashMap();
        waitingByParent = new HashMap();
        params = new HashMap();
    }

    /**
     * Starts BeanShell before the cache, session and JDBC tasks; initialize() loads the providers
     * only after this returns.
     */
    private void initializeInternal() {
        initBSH();

        EntityCacheResizer.startTask();
        SessionManager.startTasks();
        JDBCResourcesMonitor.startTasks();
    }

    /**
     * Double-checked: once initFlag is 1 no lock is taken, and inside the lock both the flag and
     * the singleton are checked again. If provider loading throws, singleton is already set while
     * initFlag stays 0, so later calls take the lock, see the singleton and return without loading
     * again. Exceptions are handed to PersistenceError.throwMe.
     */
    public static void initialize() {
        if (initFlag != 0) {
            return;
        }

        try {
            locker.lock();
            if (initFlag != 0 || singleton != null) {
                return;
            }

            singleton = new Jape();
            singleton.initializeInternal();
            singleton.loadMetadataProvidersByClassPath();
            initFlag = 1;
        } catch (Exception e) {
            PersistenceError.throwMe(e);
        } finally {
            locker.unlock();
        }

    }

    /**
     * Triggers lazy initialization. It can return null after stop() clears the singleton while
     * initFlag stays 1, because initialize() is then not called.
     */
    public static Jape getSingleton() {
        if (initFlag == 0) {
            initialize();
        }

        return singleton;
    }

    public JapeSessionLifeCycle getSessionLifeCycle() {
        return this.sessionLifeCycle;
    }

    public ITransactionListener getGlobalTransactionListener() {
        return this.globalTransactionListener;
    }

    public String getParameter(String name) {
        return (String) this.params.get(name);
    }

    public void invalidateCache() {
        EntityDAOLocator.getSingleton().invalidateDAOSCache();
    }

    public void invalidateCache(String resourceName) {
        EntityDAOLocator.getSingleton().invalidateDAOSCache(resourceName);
    }

    public void invalidateCache(String resourceName, String daoName) {
        EntityDAOLocator.getSingleton().invalidateDAOSCache(resourceName, daoName);
    }

    public static void log(String s) {
        System.out.println("[JAPE] " + s);
    }

    /**
     * A Throwable from building or printing the message is swallowed, so debug logging cannot make
     * the caller fail.
     */
    public static void debug(Supplier<String> message) {
        if (DEBUG_LOG_ENABLED && message != null) {
            try {
                log(message.get());
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Clearing both maps forgets providers queued by earlier loads, so a child loaded afterwards
     * must see its parent load again. Failures are printed and not rethrown.
     */
    public void start() {
        try {
            log("inicializando integração com JBoss");
            this.initializedProviders.clear();
            this.waitingByParent.clear();
            MBeanServer mbeanServer = MBeanServerLocator.locateJBoss();
            this.ejbDeployerName = new ObjectName("jboss.ejb:service=EJBDeployer");
            this.eJBModuleCreatedListener = new EJBModuleCreatedListener();
            this.eJBModuleCreatedFilter = new EJBModuleCreatedFilter();
            mbeanServer.addNotificationListener(this.ejbDeployerName, this.eJBModuleCreatedListener, this.eJBModuleCreatedFilter, null);
            log("EDL - 'EJBModule Deployment Listener' inicializado.");
        } catch (Exception e) {
            log("Inicialização falhou!");
            e.printStackTrace();
        }

    }

    /**
     * Steps run in order and an exception skips every step after it, only being logged; for
     * example, a failure to remove the listener leaves the tasks running and the singleton set.
     */
    public void stop() {
        try {
            log("Finalizando...");
            MBeanServer mbeanServer = MBeanServerLocator.locateJBoss();
            mbeanServer.removeNotificationListener(this.ejbDeployerName, this.eJBModuleCreatedListener, this.eJBModuleCreatedFilter, null);
            EntityCacheResizer.endTask();
            SessionManager.endTasks();
            JDBCResourcesMonitor.endTasks();
            singleton = null;
            EntityDAOLocator.clearSingleton();
            MetaDataProviderFactory.stop();
            log("Finalização concluída!");
        } catch (Exception e) {
            log("Erro ao finalizar");
            e.printStackTrace();
        }

    }

    /**
     * Locations that resolve to no class path resource become a PersistenceError carrying the
     * location.
     */
    private InputStream getStream(String location) throws Exception {
        InputStream in = ClasspathUtils.getFirtResourceInputStream(location);
        if (in == null) {
            throw new PersistenceError("Arquivo de definição de descritores de entidade não encontrado: " + location);
        } else {
            return in;
        }
    }

    private void initBSH() {
        log("Inicializando interpretador BeanShell compartilhado");
        BSHScriptlet.getSharedInstance().init();
    }

    private void initializeProvider(MetaDataProvider provider) throws Exception {
        this.initializeProvider(provider, null);
    }

    /**
     * Works in passes: every DAO is created and registered before any initializeDAO, and all are
     * initialized before any japeInitialized event. An entity whose DAO cannot be created is
     * logged and left out of the later passes, while a failure in a later pass only logs and keeps
     * that DAO in the following passes. Unless jape.lazy.init is "true" in any case,
     * lazyInitialization also runs here. Children waiting for this provider are then initialized
     * recursively with the same context, so grandchildren queued on them follow in turn.
     */
    private void initializeProvider(MetaDataProvider provider, String context) throws Exception {
        log("inicializando " + provider.getName() + "...");
        Collection daos = new ArrayList();
        Map entities = provider.getEntities();
        EntityDAOLocator daoLocator = EntityDAOLocator.getSingleton();
        Iterator ite;
        EntityDAO dao;
        for (ite = entities.entrySet().iterator(); ite.hasNext(); ) {
            EntityMetaData beanMetaData = (EntityMetaData) ((Map.Entry) ite.next()).getValue();

            try {
                dao = new EntityDAO(beanMetaData, null, context);
                daoLocator.registryDAO(dao, context);
                daos.add(dao);
            } catch (Exception e) {
                e.printStackTrace();
                log("Erro ao criar DAO para '" + beanMetaData.getName() + "': " + e.getMessage());
            }
        }

        for (ite = daos.iterator(); ite.hasNext(); ) {
            dao = (EntityDAO) ite.next();

            try {
                dao.initializeDAO();
            } catch (Exception e) {
                log("Erro ao inicializar DAO para '" + dao.getEntity().getName() + "': " + e.getMessage());
            }
        }

        for (ite = daos.iterator(); ite.hasNext(); ) {
            dao = (EntityDAO) ite.next();

            try {
                dao.japeInitialized();
            } catch (Exception e) {
                log("Erro ao enviar evento de preparação para '" + dao.getEntity().getName() + "': " + e.getMessage());
            }
        }

        // Recorded before the children run, so providers loaded later whose parent is this one are
        // initialized immediately instead of being queued.
        this.initializedProviders.put(provider.getName(), provider);
        if (!"true".equalsIgnoreCase(System.getProperty("jape.lazy.init"))) {
            for (ite = daos.iterator(); ite.hasNext(); ) {
                dao = (EntityDAO) ite.next();

                try {
                    dao.lazyInitialization();
                } catch (Exception e) {
                    log("Erro EntityDAO.lazyInitialization() para '" + dao.getEntity().getName() + "': " + e.getMessage());
                }
            }
        }

        // Providers that were waiting for this one as their parent can now be initialized
        Collection waitingList = (Collection) this.waitingByParent.get(provider.getName());
        // Exceptions from a child propagate to this call's caller, so the remaining waiting
        // children are skipped.
        if (waitingList != null) {
            ite = waitingList.iterator();

            while (ite.hasNext()) {
                MetaDataProvider subProv = (MetaDataProvider) ite.next();
                this.initializeProvider(subProv, context);
            }
        }

    }

    /**
     * getSingleton() may first initialize the core, with a null context, before this module's
     * descriptor is read.
     */
    public static void init(String context) throws Exception {
        getSingleton().loadMetadataProvidersByClassPath(context);
    }

    private void loadMetadataProvidersByClassPath() throws Exception {
        this.loadMetadataProvidersByClassPath(null);
    }

    /**
     * For example, context "billing" reads META-INF/billing-jape-cfg.xml, and null reads
     * META-INF/jape-cfg.xml; every copy found on the class path is processed in the order the
     * loader returns them. Parameters are applied before providers load, so the listeners they
     * name already exist. A descriptor without a providers element fails with an exception that
     * propagates.
     */
    public void loadMetadataProvidersByClassPath(String context) throws Exception {
        String location = "META-INF/jape-cfg.xml";
        if (context != null) {
            location = String.format("META-INF/%s-jape-cfg.xml", context);
        }

        // Every matching stream is opened before any is parsed.
        List<InputStream> resourceInputStream = this.getResourceInputStream(location, null);

        for (InputStream inputStream : resourceInputStream) {
            log(String.format("Lendo descritor de '%s'", location));
            SAXBuilder saxBuilder = new SAXBuilder();
            Document japeCfg = saxBuilder.build(inputStream);
            inputStream.close();
            Element providers = japeCfg.getRootElement().getChild("providers");
            List providersList = providers.getChildren("provider");
            this.initParams(japeCfg.getRootElement());
            this.loadProviders(providersList, Collections.EMPTY_MAP, context);
        }
    }

    /**
     * Works only through the DAO locator and does not touch the Jape singleton or its maps.
     */
    public static void stop(String resourceName) {
        EntityDAOLocator.getSingleton().unRegistryExternalDAO(resourceName);
    }

    /**
     * With no parameters element the existing params are kept, and parametersLoaded still runs on
     * them.
     */
    private void initParams(Element japeElem) {
        Element parameters = japeElem.getChild("parameters");
        if (parameters != null) {
            List paramList = parameters.getChildren("param");

            Element parElem;
            // The put sits in the for-update clause, so it runs after the body has assigned
            // parElem for the current element.
            for (Iterator paramIterator = paramList.iterator(); paramIterator.hasNext(); this.params.put(parElem.getAttributeValue("name"), parElem.getTextTrim())) {
                parElem = (Element) paramIterator.next();
            }
        }

        this.parametersLoaded();
    }

    /**
     * Each named class is loaded through the context class loader and created with its no-argument
     * constructor. Because this runs after every descriptor, a named class gets a new instance
     * each time; a failure is logged and keeps the previous instance.
     */
    private void parametersLoaded() {
        String sessionLifeCycleClassName = (String) this.params.get("session.lifecycle.listener");

        try {
            if (sessionLifeCycleClassName != null) {
                this.sessionLifeCycle = (JapeSessionLifeCycle) ClasspathUtils.getClassFromContextClassLoader(sessionLifeCycleClassName).newInstance();
            }
        } catch (Exception e) {
            log("Erro ao carregar 'session.lifecycle.listener' :" + sessionLifeCycleClassName);
            e.printStackTrace();
        }

        String globalTransactionListenerClassName = (String) this.params.get("global.transaction.listener");

        try {
            if (globalTransactionListenerClassName != null) {
                this.globalTransactionListener = (ITransactionListener) ClasspathUtils.getClassFromContextClassLoader(globalTransactionListenerClassName).newInstance();
            }
        } catch (Exception e) {
            log("Erro ao carregar 'global.transaction.listener' :" + globalTransactionListenerClassName);
            e.printStackTrace();
        }

    }

    public void loadProviders(List providerElements, Map beans) throws Exception {
        this.loadProviders(providerElements, beans, null);
    }

    /**
     * beans maps an EJB name to its EJBEntityMetadata for a deployed jar and is empty for class
     * path descriptors. Each provider is initialized when it has no parent or its parent is
     * already initialized, and is queued otherwise. For example, a child listed before its parent
     * in one descriptor is queued, then initialized at the end of the parent's initializeProvider.
     * Any failure, including a waiting child's failure, is logged and the loop moves on to the
     * next provider element.
     */
    public void loadProviders(List providerElements, Map beans, String context) throws Exception {
        MetaDataLoader loader = new MetaDataLoader();

        for (Iterator providerIterator = providerElements.iterator(); providerIterator.hasNext(); ) {
            Element providerEntry = (Element) providerIterator.next();
            String name = providerEntry.getAttributeValue("location");
            log("carregando provider no modulo: [" + (context == null ? "core" : context) + "] em: " + name);

            try {
                InputStream in = this.getStream(name);
                MetaDataProvider provider = loader.loadMetadataProvider(in, beans);
                if (provider.getParentName() == null) {
                    this.initializeProvider(provider, context);
                } else if (this.initializedProviders.containsKey(provider.getParentName())) {
                    this.initializeProvider(provider, context);
                } else {
                    Collection waitingList = (Collection) this.waitingByParent.get(provider.getParentName());
                    if (waitingList == null) {
                        waitingList = new ArrayList();
                        this.waitingByParent.put(provider.getParentName(), waitingList);
                    }

                    log("Provider '" + provider.getName() + "' vai esperar por '" + provider.getParentName() + "'.");
                    waitingList.add(provider);
                }
            } catch (Exception e) {
                log("Erro ao carregar provider em '" + name + "': " + e.getMessage());
            }
        }

    }

    /**
     * A non-null filterContext keeps only URLs whose path contains it as a substring, and null
     * keeps all of them; the caller owns and must close the returned streams.
     */
    List<InputStream> getResourceInputStream(String resource, String filterContext) throws Exception {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> resources = classLoader.getResources(resource);
        List<InputStream> in = new ArrayList<>();
        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            if (filterContext != null) {
                if (url.getPath().contains(filterContext)) {
                    in.add(url.openStream());
                }
            } else {
                in.add(url.openStream());
            }
        }
        return in;
    }

    private class EJBModuleCreatedFilter implements NotificationFilter {
        private EJBModuleCreatedFilter() {
        }

        public boolean isNotificationEnabled(Notification notification) {
            // Only SubDeployer.start notifications pass, so the listener sees module starts and
            // not other deployer events.
            return notification.getType().equals("org.jboss.deployment.SubDeployer.start");
        }
    }

    private class EJBModuleCreatedListener implements NotificationListener {
        private EJBModuleCreatedListener() {
        }

        /**
         * The context class loader is switched to the one that loaded this class, so class path
         * lookups during provider loading use it, and is restored in finally. Only deployments
         * whose URL file ends in .jar are inspected, and their providers load with a null context.
         * Any Throwable is printed and rethrown as an IllegalStateException carrying it as its
         * cause.
         */
        public void handleNotification(Notification notification, Object handBack) {
            ClassLoader currentCtxClassLoader = Thread.currentThread().getContextClassLoader();

            try {
                Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                DeploymentInfo info = (DeploymentInfo) notification.getUserData();
                if (info.url.getFile().endsWith(".jar")) {
                    // The "jar:<url>!/" form makes openConnection return a JarURLConnection for
                    // the whole archive.
                    URL jarUrl = new URL("jar:" + info.url + "!/");
                    JarURLConnection conn = (JarURLConnection) jarUrl.openConnection();
                    JarFile jfile = conn.getJarFile();
                    ZipEntry entry = jfile.getEntry("META-INF/jape-cfg.xml");
                    if (entry != null) {
                        Map beans = this.buildEJBsMetadata(info);
                        SAXBuilder saxBuilder = new SAXBuilder();
                        Document japeCfg = saxBuilder.build(jfile.getInputStream(entry));
                        Jape.this.initParams(japeCfg.getRootElement());
                        Element providers = japeCfg.getRootElement().getChild("providers");
                        List providersList = providers.getChildren("provider");
                        Jape.this.loadProviders(providersList, beans);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                IllegalStateException error = new IllegalStateException(e.getMessage());
                error.initCause(e);
                throw error;
            } finally {
                Thread.currentThread().setContextClassLoader(currentCtxClassLoader);
            }

        }

        /**
         * Only entity beans are mapped, keyed by EJB name; if two beans share a name, the later
         * one replaces the earlier.
         */
        private Map buildEJBsMetadata(DeploymentInfo info) {
            ApplicationMetaData appMetaData = (ApplicationMetaData) info.metaData;
            Map metadataByName = new HashMap();
            Iterator beanIterator = appMetaData.getEnterpriseBeans();

            while (beanIterator.hasNext()) {
                BeanMetaData beanMetaData = (BeanMetaData) beanIterator.next();
                if (beanMetaData.isEntity()) {
                    org.jboss.metadata.EntityMetaData entityMetaData = (org.jboss.metadata.EntityMetaData) beanMetaData;
                    // The commit option comes from each bean's container configuration.
                    EJBEntityMetadata ejbMetaData = new EJBEntityMetadata(entityMetaData.getEjbName(), entityMetaData.getLocal(), entityMetaData.getLocalHome(), entityMetaData.getEjbClass(), entityMetaData.getLocalJndiName(), entityMetaData.getContainerConfiguration().getCommitOption());
                    metadataByName.put(ejbMetaData.getName(), ejbMetaData);
                }
            }

            return metadataByName;
        }
    }
}

/*
 * Resolves classes, resources and per-loader singletons across class loaders registered by context
 * name. Those loaders are held by weak reference in an ordered lookup. A class lookup tries a
 * cache, a given loader, the thread context loader and this class's own loader, then scans the
 * lookup and caches which loader succeeded. The execute methods temporarily swap the thread
 * context loader, either for a registered module loader or for a ConvergentClassLoader that
 * searches all of them, and restore it afterwards. Registering or unregistering clears the class
 * cache, and unregistering also drops that loader's singletons.
 */
package com.meldaria.util;

import br.com.meldaria.util.function.ThrowableRunnable;
import br.com.meldaria.util.function.ThrowableSupplier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class ClasspathUtils {

    /**
     * Context name used by the overloads that take no context.
     */
    private static final String DOMAIN = "__main";
	private static final String modulePrefix = "mge";
    
    // contexts starting with the module prefix are ordered first
    private static Map<String, WeakReference<ClassLoader>> CLASS_LOADER_LOOKUP = Collections
        .synchronizedMap(new TreeMap<String, WeakReference<ClassLoader>>((key1,key2) -> {
        	// Example: the keys "mgefin", "__main" and "app" are ordered "mgefin", "__main",
        	// "app". The last two follow plain String order because '_' sorts before 'a'. The
        	// lookup scan in getClassFromContextClassLoader follows this order.
        	boolean isMge1 = key1.startsWith(modulePrefix);
        	boolean isMge2 = key2.startsWith(modulePrefix);
        	
        	if(isMge1 && !isMge2)
        		return -1;
        	else if(!isMge1 && isMge2)
        		return 1;
        	else
        		return key1.compareTo(key2);
        	
        }));

    /**
     * Maps a class name to the registered loader that resolved it in the lookup scan. Only that
     * scan fills this map, and any registration change clears it.
     */
    private static final Map<String, WeakReference<ClassLoader>> CLASS_LOADER_CACHE =
        Collections.synchronizedMap(new HashMap<String, WeakReference<ClassLoader>>());

    /**
     * Holds per-loader singletons keyed by class name. The WeakHashMap keys let an entry go once
     * its loader is collected.
     */
    private static final Map<ClassLoader, Map<String, Object>> CONTEXTUALIZED_SINGLETON_OBJECTS =
        Collections.synchronizedMap(new WeakHashMap<ClassLoader, Map<String, Object>>());

    /**
     * Creates an instance of the class as resolved by the loader, which may be a different Class
     * object from the one the caller passed.
     */
    public interface InstanceSupplier<T> {
        T newInstance(Class<T> clazz)
            throws IllegalAccessException, InstantiationException, ExceptionInInitializerError;
    }

    public static <T> T instantiateObject(ClassLoader classLoader, Class<T> clazz)
        throws Exception {

        return instantiateObject(classLoader, clazz, new InstanceSupplier<T>() {
            @Override
            public T newInstance(Class<T> clazz)
                throws IllegalAccessException, InstantiationException, ExceptionInInitializerError {
                return clazz.newInstance();
            }
        });
    }

    public static <T> T instantiateObject(ClassLoader classLoader, Class<T> clazz,
        InstanceSupplier<T> instanceSupplier) throws Exception {

        // The class is looked up again by name, so the instance's class is whichever one the
        // search order finds first, not necessarily clazz itself.
        Class<T> loadedClass = getClassFromContextClassLoader(clazz.getName(), classLoader);

        return instanceSupplier.newInstance(loadedClass);
    }

    /**
     * Uses the thread context loader as the scope of the singleton.
     */
    public static <T> T singletonObjectPerClassLoader(Class<T> clazz) throws Exception {
        return singletonObjectPerClassLoader(Thread.currentThread().getContextClassLoader(), clazz);
    }

    public static <T> T singletonObjectPerClassLoader(ClassLoader classLoader, Class<T> clazz)
        throws Exception {

        return singletonObjectPerClassloader(classLoader, clazz, new InstanceSupplier<T>() {
            @Override
            public T newInstance(Class<T> clazz)
                throws IllegalAccessException, InstantiationException, ExceptionInInitializerError {
                return clazz.newInstance();
            }
        });
    }

    /**
     * When the context loader already is a ConvergentClassLoader, the function runs as is, so
     * convergent loaders are never nested. Otherwise one is built around the current loader for
     * the duration of the call.
     */
    public static <T, E extends Throwable> T executeAndReturnOnConvergentClassloader(ThrowableSupplier<T, E> func)
        throws E {
        
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        
        if (isConvergentClassLoader(currentClassLoader))
            return func.get();
        
        return executeAndReturnOnLoader(new ConvergentClassLoader(currentClassLoader), func);
    }
    
    public static <E extends Throwable> void executeOnModuleClassloader(String ctx, ThrowableRunnable<E> func)
    throws E {
    	executeAndReturnOnModuleClassloader(ctx, () -> {func.run(); return null;});
    }
    
    public static <T, E extends Throwable> T executeAndReturnOnModuleClassloader(String ctx, ThrowableSupplier<T, E> func)
        throws E {
     
    	// If ctx is unregistered or its loader was collected, the lookup throws. The function then
    	// runs under the current context loader instead, and the caller is not told of the miss.
    	ClassLoader cl = null;
		try {
			cl = getLoockupClassloader(ctx);
		} catch (Exception e) {
			cl = Thread.currentThread().getContextClassLoader();
		}
        
        return executeAndReturnOnLoader(cl, func);
    }
    
    private static <T, E extends Throwable> T executeAndReturnOnLoader(ClassLoader loader, ThrowableSupplier<T, E> func)
            throws E {
	    
        // The previous context loader is restored in finally, even when func throws, so the swap
        // never outlives this call.
        ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
        
        try {
            Thread.currentThread().setContextClassLoader(loader);
            return func.get();
        }
        finally {
            Thread.currentThread().setContextClassLoader(currentLoader);
        }
    }
    
    public static <T> T singletonObjectPerClassloader(ClassLoader classLoader, Class<T> clazz,
        InstanceSupplier<T> instanceSupplier) throws Exception {
        
        // Under a convergent loader nothing is cached, so each call returns a new instance.
        if (isConvergentClassLoader(classLoader)) {
            return instantiateObject(classLoader, clazz, instanceSupplier);
        }
        
        // Locking on the loader makes check-and-create atomic for that loader, so concurrent
        // callers share one instance. classLoader must not be null, since it is the lock object.
        synchronized (classLoader) {

            Map<String, Object> singletonMap = CONTEXTUALIZED_SINGLETON_OBJECTS.get(classLoader);

            if (singletonMap == null) {
                singletonMap = new HashMap<String, Object>();
                CONTEXTUALIZED_SINGLETON_OBJECTS.put(classLoader, singletonMap);
            }

            Object objectByClassloader = singletonMap.get(clazz.getName());

            if (objectByClassloader == null) {
                objectByClassloader = instantiateObject(classLoader, clazz, instanceSupplier);
                singletonMap.put(clazz.getName(), objectByClassloader);
            }

            return (T) objectByClassloader;
        }
    }

    public static boolean isCurrentClassLoaderFromSankhyaw() {
        // Returns false when there is no context loader. Otherwise it tests whether the loader's
        // toString contains the deployment name marker.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

        if (contextClassLoader == null) {
            return false;
        }

        return contextClassLoader.toString().contains("deployment.sankhyaw");
    }

    public static Class getClassFromContextClassLoader(String className)
        throws Exception {

        return getClassFromContextClassLoader(className, null);
    }

    public static Class getClassFromContextClassLoader(String className, ClassLoader loader)
        throws Exception {

        return getClassFromContextClassLoader(className, loader, false);
    }

    /**
     * The search stops at the first step that finds the class: the cache, the given loader, then
     * (unless skipContext) the thread context loader and Class.forName with this class's own
     * loader, then each registered loader in comparator order. Exceptions from each attempt are
     * swallowed. ClassNotFoundException is thrown only after every step fails, and forName
     * initializes the class, so static initializers run.
     */
    public static Class getClassFromContextClassLoader(String className, ClassLoader loader, boolean skipContext)
            throws Exception {
            Class c = null;
        
            c = getFromCache(className);
        
            if (c == null && loader != null) {
                try {
                    c = Class.forName(className, true, loader);
                }
                catch (Exception e) {
                }
            }
        
            if (c == null && !skipContext) {
                try {
                    c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                }
                catch (Exception e) {
                }
            }

            if (c == null && !skipContext) {
                try {
                    c = Class.forName(className);
                }
                catch (Exception e) {
                }
            }
            
            if (c == null) {
                // The loop iterates a copy of the values, so concurrent registration does not
                // disturb the scan. The first live loader that resolves the name is cached for
                // later calls.
                for (WeakReference<ClassLoader> wr : new ArrayList<WeakReference<ClassLoader>>(CLASS_LOADER_LOOKUP.values())) {
                    try {
                        ClassLoader cl = wr.get();
        
                        if (cl != null) {
                            c = Class.forName(className, true, cl);
                            CLASS_LOADER_CACHE.put(className,wr);
                            break;
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
            
            if (c == null) {
                throw new ClassNotFoundException(className);
            }
            
            return c;
        }
    
    /**
     * Returns null when nothing is cached, the weak reference was cleared or the cached loader no
     * longer resolves the name. The caller then falls through to the full search.
     */
    private static Class getFromCache(String className) {
        WeakReference<ClassLoader> wr = CLASS_LOADER_CACHE.get(className);
        Class c = null;
        
        if (wr != null) {
            ClassLoader cl = wr.get();
            
            if (cl != null) {
                try {
                    c = Class.forName(className, true, cl);
                }
                catch (Exception e) {
                }
            }
        }
        
        return c;
    }

    /**
     * Opens one stream per matching URL from the context loader. The caller owns every stream and
     * must close each one, and no match gives an empty list.
     */
    public static List<InputStream> getResourceInputStream(String resource)
        throws URISyntaxException, IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> resources = cl.getResources(resource);
        List<InputStream> streams = new ArrayList<InputStream>();

        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            streams.add(url.openStream());
        }
        return streams;
    }

    /**
     * Returns null when the context loader finds no such resource.
     */
    public static InputStream getFirtResourceInputStream(String resource)
        throws URISyntaxException, IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl.getResourceAsStream(resource);
    }

    public static void registryLoockupClassloader(ClassLoader cl) {
        registryLoockupClassloader(DOMAIN, cl);
    }

    /**
     * A second registration under the same ctx replaces the first. The cache is cleared because
     * the new loader may change which loader resolves a given name.
     */
    public static void registryLoockupClassloader(String ctx, ClassLoader cl) {
        WeakReference<ClassLoader> wrCl = new WeakReference<ClassLoader>(cl);
        CLASS_LOADER_LOOKUP.put(ctx, wrCl);
        CLASS_LOADER_CACHE.clear();
    }

    public static void unregistryLoockupClassloader() {
        unregistryLoockupClassloader(DOMAIN);
    }

    public static void unregistryLoockupClassloader(String ctx) {
        WeakReference<ClassLoader> wr = CLASS_LOADER_LOOKUP.remove(ctx);
        
        if (wr == null) {
            return;
        }

        ClassLoader classLoader = wr.get();
        
        if (classLoader != null) {
            CONTEXTUALIZED_SINGLETON_OBJECTS.remove(classLoader);
        }
        
        CLASS_LOADER_CACHE.clear();
    }

    /**
     * Throws when ctx was never registered or its loader has been garbage collected.
     */
    public static ClassLoader getLoockupClassloader(String ctx) throws Exception {
        ClassLoader classLoader = null;

        WeakReference<ClassLoader> wr = CLASS_LOADER_LOOKUP.get(ctx);
        
        if (wr != null) {
            classLoader = wr.get();
        }

        if (classLoader == null) {
            throw new Exception(String.format("ClassLoader não encontrado para o contexto [%s].", ctx));
        }

        return classLoader;
    }
    
    /**
     * Uses the module context held in the thread-local property. When that context is absent or
     * names no live registered loader, the thread context loader is returned.
     */
    public static ClassLoader getClassloaderFromCallerModule() throws Exception {
        String moduleContext = (String) ThreadLocalProperty.getProperty("module", "module.context");
        
        if (moduleContext == null) {
            return Thread.currentThread().getContextClassLoader();
        }
        
        try {
            return getLoockupClassloader(moduleContext);
        }
        catch (Exception e) {
            return Thread.currentThread().getContextClassLoader();
        }
    }

    public static String getResourceAsString(String path)
        throws Exception {

        return getResourceAsString(path, "UTF-8");
    }

    public static String getResourceAsString(String path, String encode)
        throws Exception {

        // Only the first stream found is read, decoded with the given encoding.
        List<InputStream> streams = getResourceInputStream(path);

        if (streams.isEmpty()) {
            throw new Exception(
                String.format("Resource não encontrado, favor verifique o caminho [%s] ", path));
        }

        InputStream is = null;
        Reader r = null;
        try {
            StringBuffer source = new StringBuffer();
            is = streams.iterator().next();
            r = new InputStreamReader(is, encode);
            BufferedReader br = new BufferedReader(r);
            String line = null;
            String separator = "";
            // readLine strips line breaks, so the lines are joined by "\n"; a final line break is dropped.
            while ((line = br.readLine()) != null) {
                source.append(separator).append(line);
                separator = "\n";
            }
            
            return StringUtils.getEmptyAsNull(source.toString());
        } finally {
            if (r != null) {
                r.close();
            }
            if (is != null) {
                is.close();
            }
        }
    }

    public static boolean isConvergentClassLoader(ClassLoader cls)
    {
        return cls instanceof ConvergentClassLoader;
    }
    
    /**
     * A ClassLoader that searches the current context loader together with every registered lookup
     * loader. The no-argument super constructor makes the system class loader its parent, which
     * loadClass consults before findClass.
     */
    private static class ConvergentClassLoader
    extends ClassLoader
    {
        private ClassLoader currentClassLoader;
        private final Collection<ClassLoader> loaders;
        
        ConvergentClassLoader(ClassLoader currentClassLoader) 
        {
            this.currentClassLoader = currentClassLoader;
            
            // The loaders set is a snapshot taken at construction: the current loader first, then
            // registered loaders in lookup order. LinkedHashSet drops duplicates, and another
            // ConvergentClassLoader is never added.
            Collection<WeakReference<ClassLoader>> temp = new ArrayList<WeakReference<ClassLoader>>(CLASS_LOADER_LOOKUP.values());
            loaders = new LinkedHashSet<ClassLoader>();
            
            if (currentClassLoader != null && !isConvergentClassLoader(currentClassLoader)) {
                loaders.add(currentClassLoader);
            }
            
            for (WeakReference<ClassLoader> ref : temp) {
                ClassLoader loader = ref.get();
                
                if (loader != null) {
                    loaders.add(loader);
                }
            }
        }
        
        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {   
            try {
                // skipContext is true because inside executeAndReturnOnLoader the thread context
                // loader is this very loader, and asking it again would recurse into findClass.
                // Unlike the resource methods, this reads the live lookup, so loaders registered
                // after construction are still found.
                return getClassFromContextClassLoader(name, currentClassLoader, true);
            }
            catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        
        @Override
        protected URL findResource(String name) {
            URL resource = null;
            
            for (ClassLoader classLoader : loaders) {
                resource = classLoader.getResource(name);
                
                if (resource != null) {
                    break;
                }
            }

            return resource;
        }
        
        @Override
        protected Enumeration<URL> findResources(String name) throws IOException {
            List<URL> result = new ArrayList<URL>();

            // Results from all loaders are concatenated in snapshot order, so a URL reachable
            // through several loaders may appear more than once.
            for (ClassLoader classLoader : loaders) {
                Enumeration<URL> resources = classLoader.getResources(name);
                result.addAll(Collections.list(resources));
            }
            
            return Collections.enumeration(result);
        }
    }
}

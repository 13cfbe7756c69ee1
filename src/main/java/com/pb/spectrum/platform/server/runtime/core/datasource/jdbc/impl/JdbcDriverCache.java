/*
 * Keeps one java.sql.Driver instance per pair of driver name and class name, creating it through a
 * supplied class loader on first request and counting hits and misses. The map and counters are
 * concurrent, so threads can share one cache. removeDriver drops an entry so that the next
 * getDriver loads it again, and getStatistics takes a snapshot of the counters and the map size.
 * CacheKey gives the pair value equality, with nulls allowed in either part.
 */
package com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.impl;

import java.sql.Driver;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A driver cache that caches drivers
 *
 */
public class JdbcDriverCache {

    /**
     * Raw map from CacheKey to Driver; values are cast back to Driver when read.
     */
    private ConcurrentMap cachedDrivers = new ConcurrentHashMap();
    
    /**
     * Hits count lookups answered from the map and misses count lookups that created a driver;
     * nothing here resets either counter.
     */
    private AtomicLong hits = new AtomicLong();
    private AtomicLong misses = new AtomicLong();
        
    /**
     * Return a driver from the cache.  If the driver isn't in the cache then
     * load it using the given classloader.
     * 
     * @param name Driver name
     * @param classname the driver classname
     * @param cl the classloader
     * @return the Driver
     * @throws ClassNotFoundException if driver wasn't found in the classLoader
     */
	public Driver getDriver(String name, String classname, ClassLoader cl) throws ClassNotFoundException {
		// Only the class name is required; a null name is a valid part of the key.
		if (classname == null) {
			throw new IllegalArgumentException("Cannot load driver with null Driver classname");
		}

		try {
			CacheKey key = new CacheKey(name, classname);
			
            // find the driver in the cache
			Driver driver = findDriver(key);
			
			// if the driver isn't there, create it
			if (driver == null) {
				// On a miss the new driver is offered to the map, the driver the map keeps is
				// taken, and only then is the miss counted.
				driver = createDriver(classname, cl);
				driver = addToCache(key, driver);
				misses.incrementAndGet();
			} else {
				hits.incrementAndGet();
			}

			return driver;
		} catch (RuntimeException e) {
			// RuntimeException and ClassNotFoundException pass through unchanged, and any other
			// checked exception is wrapped in RuntimeException, so the method declares only
			// ClassNotFoundException.
			throw e;
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Remove a driver from the cache.
	 * 
     * @param name Driver name
     * @param classname the driver classname
	 * @return the removed Driver or null if not found.
	 */
	public Driver removeDriver(String name, String classname) {
		// A fresh CacheKey with the same name and class name matches the stored one because keys
		// compare by value; null comes back when nothing matches, and the counters are not
		// changed.
		return (Driver) this.cachedDrivers.remove(new CacheKey(name, classname));
	}
	
	/**
	 * @return cache statistics
	 */
	public Statistics getStatistics() {
	    return new Statistics();
	}
	
	/**
	 * A non-static inner class, so its constructor can read the enclosing cache's counters and
	 * map.
	 */
	public class Statistics {

	    private long cacheHits;
	    private long cacheMisses;
	    private int cacheSize;
	    
	    /**
	     * The three values are read one after another, so under concurrent use they may reflect
	     * slightly different moments; after construction they never change.
	     */
	    Statistics() {
            this.cacheHits = hits.get();
            this.cacheMisses = misses.get();
            this.cacheSize = JdbcDriverCache.this.cachedDrivers.size();
	    }
	    
        public long getHits() {
            return this.cacheHits;
        }
        
        public long getMisses() {
            return this.cacheMisses;
        }
        
        public int getSize() {
            return this.cacheSize;
        }
        
        @Override
        public String toString() {
            // For example, 5 hits, 2 misses and 2 entries render as [Hits=5, Misses=2, Size=2].
            StringBuffer buffer = new StringBuffer();
            buffer.append("[");
            buffer.append("Hits=" + this.cacheHits);
            buffer.append(", Misses=" + this.cacheMisses);
            buffer.append(", Size=" + this.cacheSize);
            buffer.append("]");

            return buffer.toString();
        }
	}
	
	// lookup a driver using the cache key
	private Driver findDriver(CacheKey key) {
		return (Driver) cachedDrivers.get(key);
	}

	/**
	 * putIfAbsent is atomic, so when two threads race the map keeps whichever driver was stored
	 * first, and that driver is the one returned here.
	 */
	private Driver addToCache(CacheKey key, Driver driver) {
		// put the driver in the map, but if there is already one there
		// then use that one.  Otherwise use the one we just created.
		Driver theDriver = (Driver) cachedDrivers.putIfAbsent(key, driver);
		if (theDriver != null) {
		    return theDriver;
		}
		else {
		    return driver;
		}
	}

	/**
	 * Creates a driver instance using the classloader and the classname
	 * 
	 * @param driverClassname the driver classname
	 * @param cl the classloader
	 * @return the Driver
	 */
	public static Driver createDriver(String driverClassname, ClassLoader cl) throws ClassNotFoundException {
		try {
			// Loading through the given loader finds drivers the system class loader cannot see;
			// newInstance needs an accessible no-argument constructor, and the cast requires the
			// class to implement Driver.
			Class<?> driverClass = cl.loadClass(driverClassname);
			Driver driver = (Driver) driverClass.newInstance();
			return driver;
		}
		catch (InstantiationException e) {
			// A ClassNotFoundException or RuntimeException cause is rethrown as it is, and any
			// other cause is wrapped in RuntimeException.
			Exception cause = (Exception)e.getCause();
			if (cause instanceof ClassNotFoundException) {
				throw (ClassNotFoundException)cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException)cause;
			}
			throw new RuntimeException(e.getCause());
		}
		catch (IllegalAccessException e) {
			Exception cause = (Exception)e.getCause();
            if (cause instanceof ClassNotFoundException) {
                throw (ClassNotFoundException)cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            throw new RuntimeException(e.getCause());
		}
	}
	
	/**
	 * Value key over name and class name; equals and hashCode both treat two null parts as
	 * matching.
	 */
	private static class CacheKey {
	    private String name;
	    private String classname;
	    
	    CacheKey(String name, String classname) {
	        this.name = name;
	        this.classname = classname;
	    }

        @Override
        public int hashCode() {
            // A null part contributes 0, so name and class name both null give 31 * (31 * 1 + 0) +
            // 0 = 961.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((classname == null) ? 0 : classname.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // assume true, test for inequality
            boolean isEqual = true;
            
            if (this == obj) {
                isEqual = true;
            } 
            else if (obj == null) {
                isEqual = false; 
            } 
            else if (getClass() != obj.getClass()) { 
                isEqual = false;
            } 
            else {
                final CacheKey other = (CacheKey) obj;
                if (classname == null && other.classname != null) {
                    isEqual = false; 
                } 
                else if (classname != null && !classname.equals(other.classname)) {
                    isEqual = false;
                } 
                else if (name == null && other.name != null) {
                    isEqual = false;
                } 
                else if (name != null && !name.equals(other.name)) {
                    isEqual = false;
                }
            }
            
            return isEqual;
        }
	    
	}
}

/*
 * A process-wide singleton map from string keys to objects, letting one component store a value
 * and another fetch it by key. Every access locks the map. push(Object) hands out keys from a
 * counter: "0", "1" and so on.
 */
package com.ixvatra.utils;

import java.util.HashMap;
import java.util.Map;

public class VarCache {

        private static final VarCache mInstance = new VarCache();
        private Map<String, Object> mVarCache = new HashMap<String, Object>();
        private int mToken = 0;

        private VarCache() {
                
        }
        
        public static VarCache getInstance() {
                return mInstance;
        }

        /**
         * Auto keys are counter values, so a value stored earlier under the same digits with
         * push(name, var) is overwritten. pop removes the entry, while get leaves it in place.
         */
        public String push(Object var) {
                synchronized (mVarCache) {
                        String name = String.valueOf(mToken);
                        mVarCache.put(name, var);
                        mToken++;
                        return name;
                }
        }
        
        public void push(String name, Object var) {
                synchronized (mVarCache) {
                        mVarCache.put(name, var);
                }
                
        }
        
        public Object pop(String name) {
        	synchronized (mVarCache) {
        		return mVarCache.remove(name);
        	}
        }

        public Object get(String name) {
                synchronized (mVarCache) {
                        return mVarCache.get(name);
                }
        }

        public void clear() {
                synchronized (mVarCache) {
                        mVarCache.clear();
                }
        }
}

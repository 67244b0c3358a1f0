package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.impl.sys.lib.Activator;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Locale;

/**
 * Resolves texts for one application, first from its configuration tree, then from resource
 * bundles of its own type, then from CP-SHELL.
 */
public class ApplicationLocalizer {
	/**
	 * Provider and locale are static, so they are shared by every localizer. Until
	 * setResourceProvider is called, every lookup falls back to defaults.
	 */
	private static ResourceProvider resourceProvider;
	
	private static Locale sysLocale = null;
	
	/**
	 * Contains resource type of application first. In case of missing properties there it will search in 
	 * shell values
	 */
	private String[] resourceType;
	/**
	 * One value of title only. Please note value name 'TITLE' in resource bundle!
	 */
	private String[] resourceTypeSingle;
	
	private static final String[] RESOURE_TYPE_SYSTEM = {"SYSTEM"};
	
	private ApplicationService appService = null;
	
	/**
	 * CP-SHELL searches only its own bundle. Any other type searches its own bundle first and then
	 * CP-SHELL, so shell texts act as shared fallbacks.
	 */
	ApplicationLocalizer(ApplicationService appService) {
		this.appService = appService;

		String appType = appService.getType();
		resourceTypeSingle = new String[] {appType};
		
		if (appType.equals("CP-SHELL")) {
			resourceType = new String[] {appType};
		}
		else {
			resourceType = new String[] {appType, "CP-SHELL"};
		}
		
	}
	
    public static void setSystemLocale(Locale _sysLocale) {
    	sysLocale = _sysLocale;
    }
    public static Locale getSystemLocale() {
    	return sysLocale;
    }
    
    public static void setResourceProvider(ResourceProvider _resourceProvider) {
    	resourceProvider = _resourceProvider;
    }

    public static ResourceProvider getResourceProvider() {
    	return resourceProvider;
    }
    
    /**
     * After dispose, the instance overloads that read appService's configuration throw
     * NullPointerException.
     */
    public void dispose() {
    	appService = null;
    }
	
    /**
     * A result equal to the key is treated as not found, and defValue is returned in its place.
     */
    public String getLocalizedSystemMessage(String resourceKey, Object[] params, String defaultValue) {
        String result = getLocalizedSystemMessage0(resourceKey, params);
        if (result == null || result.equals(resourceKey)) {
        	result = defaultValue;
        }
        return result;
    }
    
    /**
     * When no provider is set, the key itself is returned.
     */
    public String getLocalizedSystemMessage(String resourceKey, Object[] params) {
        String result = getLocalizedSystemMessage0(resourceKey, params);
        if (result == null) {
        	result = resourceKey; // Default value is the resource key
        }
        return result;
    }
    
    private String getLocalizedSystemMessage0(String resourceKey, Object[] params) {
    	if(resourceProvider == null) {
    		return null;
        }

    	// A null system locale means the JVM default locale is used at each call.
    	Locale locale = sysLocale == null ? Locale.getDefault() : sysLocale;

        return resourceProvider.getString(RESOURE_TYPE_SYSTEM,
                                  resourceKey,
                                  locale,
                                  params);
    }

    /**
     * Resource key is parsed to recognize IDs for composites. In case of left ID.ID.RESOURCE_KEY there are
     * IDs separated with points in ID.ID and RESOURCE_KEY - it is used treated as key
     * if there were only digits in between by searching properties. Trees mananged by
     * this object are used in the search.
     * If no value is found, it tries searching with key. If nothing again, then it tries the default key
     * and returns it. If problems occur again it returns the given default value.
     */
    public String getLocalizedConfigProperty(String property, String defValue) {
    	return getLocalizedConfigProperty(property, (Object[])null, defValue);
    }

    public String getExternalLocalizedConfigProperty(String property, String defValue, String appType) {
    	return getExternalLocalizedConfigProperty(property, null, defValue, appType);
    }
    
    public String getExternalLocalizedConfigProperty(String property, Object[] defParams, String defValue, String appType) {
    	// Instance type -1 selects the first application of that type. When none is running,
    	// defValue is returned and no resource lookup happens.
    	ApplicationService external = Activator.getApplicationService(appType, -1);
    	if (external == null) {
    		return defValue;
    	}

        return getLocalizedConfigProperty(property,
                                          "Default",
                                          defParams,
                                          defValue,
                                          external.getConfig(),
                                          resourceProvider,
                                          new String[] {appType, "CP-SHELL"});
    }

    public String getLocalizedConfigProperty(String property, Object[] defParams, String defValue) {
        return getLocalizedConfigProperty(property,
                                          "Default",
                                          defParams,
                                          defValue);
    }

    public String getLocalizedConfigProperty(String property, String defKey, String defValue) {
        return getLocalizedConfigProperty(property, defKey, null, defValue);
    }

    public String getLocalizedConfigProperty(String property, String defKey, Object[] defParams, String defValue) {
    	return getLocalizedConfigProperty(property,
    									  defKey,
    									  defParams,
    									  defValue,
    									  appService.getConfig(),
    									  resourceProvider,
    									  resourceType);
    }

    /**
     * Resource key is parsed to recognize IDs for composites. In case of left ID.ID.RESOURCE_KEY there are
     * IDs separated with points in ID.ID and RESOURCE_KEY - it is used treated as key
     * if there were only digits in between by searching properties. Trees mananged by
     * this object are used in the search.
     * If no value is found, it tries searching with key. If nothing again, then it tries the default key
     * and returns it. If problems occur again it returns the given default value.
     */
    public static String getLocalizedConfigProperty(String property, String defKey, Object[] defParams,
    										  	    String defValue, ConfigNode root,
    										  	    ResourceProvider resourceProvider, String[] resourceType) {

    	// Walks the dotted path through the configuration tree. Only a leading all-digit segment
    	// is skipped, so "12.A.B.KEY" reads property KEY of child B of child A, and "A.B.KEY"
    	// reads the same property. A key without dots is read from root itself.
    	if (root != null) {
	        // trying to find in configuration
	        ConfigNode node = root;
	        String name;
	
	        int lastIndex = 0, index;
	
	        boolean isIDSkipped = false;
	        String key = property;
	        // Once isIDSkipped is set, later segments are never digit-tested and always navigate,
	        // even when they are numeric.
	        while ((index = key.indexOf('.', lastIndex)) != -1) {
	            if (!isIDSkipped) {
	                // have to check if all chars are digits
	                for (int c = lastIndex; c < index; c++) {
	                    if (!Character.isDigit(key.charAt(c))) {
	                        isIDSkipped = true;
	                        break;
	                    }
	                }
	            }
	            if (isIDSkipped) {
	                name = key.substring(lastIndex, index);
	                node = node.getChild(name);
	                // A missing child ends the tree search and falls through to resource lookup
	                // with the full property string.
	                if (node == null) {
	                    break;
	                }
	            }
	            else {
	                isIDSkipped = true;
	            }
	            lastIndex = index + 1;
	        }
	        if (node != null) {
	            key = key.substring(lastIndex);
	            Object prop = node.getProperty(key);
	            if (prop != null) {
	                return prop.toString();
	            }
	        }
    	}
        
    	
        // trying to find in localization
        // it tries for two types - for application and for SHELL
        if (resourceProvider != null) {
            String value = resourceProvider.getString(resourceType, property);
            // it returns same value as passed, if not found
            if (value == property) {
                // defParams format only the default key's text. The property itself is looked up
                // without parameters.
                value = resourceProvider.getString(resourceType, defKey, defParams);
                // it returns same value as passed, if not found
                return value == defKey ? defValue : value;
            }
            return value;
        }
        else {
            // there is no localization, return default value
            return defValue;
        }
    }

    /**
     * Returns localized string of TITLE. <br><p>
     * TITLE property has to be defined in standard resource bundle for every application with localization.
     * If value is defined, it is converted to uppercase to give a consistent look.
     * @return localized string of title
     */
    public String getTitle() {
    	// Searches only this application's own bundle, so a missing TITLE is never taken from
    	// CP-SHELL and yields null.
    	String title = getLocalizedProperty("TITLE", resourceProvider, resourceTypeSingle);
    	if (title != null) {
    		// UPPERCASE make strings consistent
    		title = title.toUpperCase();
    	}
		return title;
    }

    public String getLocalizedProperty(String property) {
        return getLocalizedProperty(property, resourceProvider, resourceType);
    }

    public String getLocalizedProperty(String property, String defKey) {
        return getLocalizedProperty(property, null, defKey, resourceProvider, resourceType);
    }
    public String getLocalizedProperty(String property, Object[] params) {
        return getLocalizedProperty(property, params, resourceProvider, resourceType);
    }
    public String getExternalLocalizedProperty(String property, String[] resourceType) {
        return getLocalizedProperty(property, resourceProvider, resourceType);
    }
    public String getExternalLocalizedProperty(String property, String defKey, String[] resourceType) {
        return getLocalizedProperty(property, null, defKey, resourceProvider, resourceType);
    }
    public String getExternalLocalizedProperty(String property, Object[] params, String[] resourceType) {
        return getLocalizedProperty(property, params, resourceProvider, resourceType);
    }
    public String getExternalLocalizedProperty(String property, Object[] params, String defKey, String[] resourceType) {
        return getLocalizedProperty(property, params, defKey, resourceProvider, resourceType);
    }

    public static String getLocalizedProperty(String property,
                                        ResourceProvider resourceProvider, String[] resourceType) {
        return getLocalizedProperty(property, null, resourceProvider, resourceType);
    }

    public static String getLocalizedProperty(String property, Object[] params,
                                        ResourceProvider resourceProvider, String[] resourceType) {
        // The "Default.Text" fallback means this overload never returns null while a provider is
        // set.
        return getLocalizedProperty(property, params, "Default.Text",
    		resourceProvider, resourceType);
    }

    public static String getLocalizedProperty(String property, Object[] params, String defKey, 
    			ResourceProvider resourceProvider, String[] resourceType) {
    	// Returned when the default key itself is not found, or when no provider exists but a
    	// default key was given.
    	String defValue = "<Text>";
    	
        if (resourceProvider != null) {
            String value = resourceProvider.getString(resourceType, property, params);
            if (value == property) {
                // A null defKey makes a missing property return null, so callers can tell it was
                // absent.
                if (defKey == null) {
                    return null;
                }
                value = resourceProvider.getString(resourceType, defKey);
                // it returns same value as passed, if not found
                return value == defKey ? defValue : value;
            }
            else {
                return value;
            }
        }
        return defKey == null ? null : defValue;
    }

    /**
     * Returns null or text if exists
     * @param property
     * @param params
     * @return
     */
    public String checkLocalizedProperty(String property, Object[] params) {
    	// Returns null both when the text is missing and when no provider is set. The same
    	// identity test decides whether it was found.
    	if (resourceProvider != null) {
    		String value = resourceProvider.getString(resourceType, property, params);
    		if (value != property) {
    			return value;
    		}
    		else {
    			return null;
    		}
    	}
    	else {
    		return null;
    	}
    }
	    
}

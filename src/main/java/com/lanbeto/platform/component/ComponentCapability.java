/*
 * Maps capability names and fragment-type strings onto the five capabilities a component can run
 * on. fromString parses the capability names listed in Component-Info.properties, and
 * fromFragmentType parses the fragment type the engine was started as. Both throw
 * ComponentException for any unknown string.
 */
package com.lanbeto.platform.component;

/**
 * Enum of the capabilities in a (Component) package.  A component
 * can be associated with several capabilities.
 *
 */

enum ComponentCapability
{
    SYSTEM(Constants.SYSTEM_CAPABILITY),
    BASE(Constants.BASE_CAPABILITY),
    EVENTFLOW(Constants.EVENTFLOW_CAPABILITY),
    TCS(Constants.TCS_CAPABILITY),
    LIVEVIEW(Constants.LIVEVIEW_CAPABILITY);
    
    ComponentCapability(String s)
    {
        m_capability = s;
    }
    
    String value()
    {
        return(m_capability);
    }
    
    /**
     * Matching is exact and case-sensitive: "EventFlow" yields EVENTFLOW, but "eventflow" throws.
     * A null argument throws NullPointerException from the switch.
     */
    static ComponentCapability fromString(String s) throws ComponentException
    {
        switch(s) {
            case Constants.BASE_CAPABILITY:
                return(BASE);
                
            case Constants.SYSTEM_CAPABILITY:
                return(SYSTEM);
                
            case Constants.EVENTFLOW_CAPABILITY:
                return(EVENTFLOW);
                
            case Constants.TCS_CAPABILITY:
                return(TCS);

            case Constants.LIVEVIEW_CAPABILITY:
                return(LIVEVIEW);

            default:
                throw new ComponentException(
                    "Unknown component capability: " + s);
        }
    }
    
    /**
     * No fragment type maps to SYSTEM, so SYSTEM can only be set directly, never derived from a
     * fragment type.
     */
    static ComponentCapability fromFragmentType(String ftype)
        throws ComponentException
    {
        switch(ftype) {
            case "ep-java-fragment":
                return(BASE);
                
            case "ep-eventflow-fragment":
                return(EVENTFLOW);
                
            case "ep-tcs-fragment":
                return(TCS);
                
            case "ep-liveview-fragment":
                return(LIVEVIEW);
                
            default:
                throw new ComponentException("Unknown fragment type: " + ftype);
        }
    }
    
    private final String m_capability;    
}

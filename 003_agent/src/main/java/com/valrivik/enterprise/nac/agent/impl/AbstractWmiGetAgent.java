/*
 * Base for WMI-backed checkers. check runs the subclass's onCheck only when os.name starts with
 * "windows" in any letter case; otherwise it runs onNotWindows, which writes nothing unless a
 * subclass overrides it. Every query and property read goes through one JavaWmiService chosen in
 * the constructor. Values come back trimmed, multi-value reads drop null and empty values, and
 * failures are rethrown as IOException naming the namespace, query or property. Subclasses call
 * executeQuery, getStringValue(s), getBooleanValue and returnStringValue from onCheck to build
 * their output.
 */
package com.valrivik.enterprise.nac.agent.impl;

import com.maverick.util.ByteArrayWriter;
import com.valrivik.agent.client.AgentConfiguration;
import com.valrivik.agent.client.JacobWmiService;
import com.valrivik.agent.client.JavaWmiService;
import com.valrivik.agent.client.JawinWmiService;
import com.valrivik.agent.client.util.Utils;
import com.valrivik.enterprise.nac.agent.AgentSideChecker;
import com.valrivik.enterprise.nac.agent.Rule;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract common wmi functionality.
 */
public abstract class AbstractWmiGetAgent implements AgentSideChecker {

    static Log LOG = LogFactory.getLog(AbstractWmiGetAgent.class);

    /**
     * Namespace the subclasses pass for standard system queries such as Win32_ComputerSystem.
     */
    protected static final String DEFAULT_NAMESPACE = "root\\cimv2"; //$NON-NLS-1$

    /**
     * Chosen once per checker instance and shared by every helper and by subclasses through
     * getJavaWmi.
     */
    private final JavaWmiService javaWmi;

    /**
     * Constructor.
     */
    public AbstractWmiGetAgent() {
        // Uses the Jacob-based service when Utils.isSupportedJRE accepts "+1.5", and the
        // Jawin-based one otherwise.
        if ( Utils.isSupportedJRE( "+1.5" ) ) { //$NON-NLS-1$
            javaWmi = new JacobWmiService();
        } else {
            javaWmi = new JawinWmiService();
        }
    }

    /**
     * check
     */
    public final void check(ByteArrayWriter baw,
                            Rule rule,
                            AgentConfiguration config,
                            Map<String, String> nacCheckCache) throws IOException,
                                                              InterruptedException {
        String osName = System.getProperty("os.name");
        // The length test guards substring(0, 7): "Windows 10" has 10 characters and goes to
        // onCheck, while "Linux" has 5 and goes to onNotWindows without calling substring.
        if ( osName != null && osName.length() > 6
             && "windows".equalsIgnoreCase( osName.substring( 0, 7 ) ) ) {
            onCheck( baw, rule, config, nacCheckCache );
        } else {
            onNotWindows( baw, rule, config, nacCheckCache );
        }
    }

    /**
     * Package-private, so only checkers in this package can implement it; subclasses write their
     * findings here.
     */
    abstract void onCheck(ByteArrayWriter baw,
                          Rule rule,
                          AgentConfiguration config,
                          Map<String, String> nacCheckCache) throws IOException,
                                                            InterruptedException;

    /**
     * The default writes nothing, so on a non-Windows client the rule's data holds only the
     * checker id NacAgent wrote first.
     */
    void onNotWindows(ByteArrayWriter baw,
                      Rule rule,
                      AgentConfiguration config,
                      Map<String, String> nacCheckResultCache) throws IOException,
                                                               InterruptedException {
    }

    /**
     * @param strNamespace
     * @param strQuery
     * @return All objects corresponding to request
     * @throws Exception
     */
    protected final Object[] executeQuery(String strNamespace,
                                          String strQuery) throws Exception {
        return javaWmi.executeQuery( strNamespace, strQuery );
    }

    /**
     * Writes the named property of the item as "param=value".
     * 
     * @param baw
     * @param item
     * @param param
     * @throws Exception
     */
    protected final void returnStringValue(ByteArrayWriter baw,
                                           Object item,
                                           String param) throws Exception {
        String paramValue = getStringValue( item, param );
        LOG.debug( param + ": " + paramValue );
        // A null property value is concatenated as the text "null", giving "param=null".
        baw.writeString( param + "=" + paramValue );
    }

    protected final boolean getBooleanValue(String strNamespace,
                                            String strQuery,
                                            String propertyName) throws IOException {
        String value = getStringValue( strNamespace, strQuery, propertyName );
        // Boolean.valueOf is true only for "true" in any case, so an empty result from
        // getStringValue gives false.
        return Boolean.valueOf( value );
    }

    protected final String getStringValue(String strNamespace,
                                          String strQuery,
                                          String propertyName) throws IOException {
        String[] values = getStringValues( strNamespace, strQuery, propertyName );
        // Only the first non-empty value counts; when no row has one, the result is "" rather than
        // null.
        return ( values.length == 0 ) ? "" : values[0]; //$NON-NLS-1$
    }

    protected final String[] getStringValues(String strNamespace,
                                             String strQuery,
                                             String propertyName) throws IOException {
        try {
            Object[] results = executeQuery( strNamespace, strQuery );
            Vector<String> values = new Vector<String>();
            // Rows whose property is null or empty are skipped, so the array can be shorter than
            // the query result.
            for ( Object element : results ) {
                String value = getStringValue( element, propertyName );
                if ( value != null && value.length() != 0 ) {
                    values.add( value );
                }
            }
            return values.toArray( new String[values.size()] );
        } catch ( Exception expt ) {
            // Every failure, from the query or from a property read, surfaces here as one
            // IOException carrying the cause.
            throw new IOException( "Failed to getStringValues '" //$NON-NLS-1$
                                   + strNamespace
                                   + "' '" + strQuery + "' '" + propertyName + "'", expt ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
    }

    /**
     * @param object
     * @param propertyName
     * @return property of object
     * @throws IOException
     */
    protected final String getStringValue(Object object,
                                          String propertyName) throws IOException {
        try {
            Object valueFromObject = javaWmi.getValueFromObject( object,
                                                                 propertyName );
            if ( valueFromObject == null )
                return null;
            // Trimming here means every caller sees values without surrounding whitespace.
            return valueFromObject.toString().trim();
        } catch ( Exception expt ) {
            throw new IOException( "Failed to getStringValue '" //$NON-NLS-1$
                                   + object + "' '" + propertyName + "'", expt ); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * @return the javaWmi
     */
    protected final JavaWmiService getJavaWmi() {
        return javaWmi;
    }
}

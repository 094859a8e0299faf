/*
 * Runs device configuration jobs for the agent. A job ID comes either from a request sent to the
 * server during start or from the launchDeviceConfiguration request handler. configureDevice then
 * downloads a zip of files into a per-ID directory under the agent cache, downloads and parses an
 * XML manifest, and hands each child of configurationItems to the installer mapped to its tag
 * name, together with options parsed from configurationOptions. register must run before the
 * server can launch jobs, and stop removes the handler. Outcomes reach the user through agent GUI
 * popups and dialogs, and deletion of the per-ID directory is attempted whatever the result.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import com.maverick.multiplex.MultiplexedConnection;
import com.maverick.multiplex.Request;
import com.maverick.multiplex.RequestHandler;
import com.valrivik.agent.client.AbstractAgentExtension;
import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.AgentExtensionException;
import com.valrivik.agent.client.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Agent extension named "deviceConfig" that is also a multiplexed RequestHandler, so the
 * connection can call processRequest and postReply on it.
 */
public class DeviceConfigurationAgentProxy extends AbstractAgentExtension implements
                RequestHandler {

        /**
         * Only the launch name is received from the server; the three get names are sent to it,
         * and each reply's data is read back from the same Request object.
         */
        private static final String LAUNCH_DEVICE_CONFIGURATION = "launchDeviceConfiguration";
        private static final String GET_DEVICE_CONFIGURATION_ID = "getDeviceConfigurationId";
        private static final String GET_DEVICE_CONFIGURATION_FILES = "getDeviceConfigurationFiles";
        private static final String GET_DEVICE_CONFIGURATION_MANIFEST = "getDeviceConfigurationManifest";

        private static final Log LOG = LogFactory
                        .getLog(DeviceConfigurationAgentProxy.class);

        /**
         * Maps a manifest element tag name to its installer; put replaces any installer already
         * mapped to that tag, so the last registration wins.
         */
        private final Map<String, DeviceConfigurationInstaller> installers;

        /**
         * Registers four built-in installers under the tags ipsec, pptp, certificate and
         * shortcuts; a manifest item with any other tag aborts manifest processing unless
         * registerInstaller adds it.
         */
        public DeviceConfigurationAgentProxy(final Agent agent) {
                super("deviceConfig", agent);
                installers = new HashMap<String, DeviceConfigurationInstaller>();
                registerInstaller(new IpSecDeviceConfigurationInstaller(
                                "valrivik-enterprise-ipsec"), "ipsec");
                registerInstaller(new PptpDeviceConfigurationInstaller(
                                "valrivik-enterprise-pptp"), "pptp");
                registerInstaller(new CertificateDeviceConfigurationInstaller(
                                "valrivik-enterprise-certauth"), "certificate");
                registerInstaller(new ShortcutDeviceConfigurationInstallerProxy(),
                                "shortcuts");
        }

        public boolean isStartAsync() {
                return true;
        }

        /**
         * Only the launch request name is handled; setRegistered records the state that stop later
         * clears.
         */
        public void register() {
                getAgent().getConnection().registerRequestHandler(
                                LAUNCH_DEVICE_CONFIGURATION, this);
                setRegistered(true);
        }

        /**
         * Asks the server once for a pending job and configures it before returning, so start
         * completes only after that job has finished or failed; all errors are logged rather than
         * thrown.
         */
        public void start() throws AgentExtensionException {
                // Look for pending device configuration jobs
                try {
                        // The request carries no payload; the ID is taken from the request data
                        // after sendRequest returns and is decoded with the platform default
                        // charset.
                        Request request = new Request(GET_DEVICE_CONFIGURATION_ID, "".getBytes());
                        getAgent().sendRequest(request, true);
                        final String configId = new String(request.getRequestData());
                        // An empty reply is treated as no ID: it is logged and nothing is
                        // configured.
                        if ("".equals(configId)) {
                                LOG.error("No valid Device Configuration ID was returned");
                        } else {
                                LOG.info("Received Device Configuration ID: " + configId);

                                try {
                                        configureDevice(configId);
                                } catch (IOException e) {
                                        LOG.error("Failed to configure device", e);
                                }
                        }
                } catch (IOException e) {
                        LOG.error("Failed to request pending Device Configuration ID", e);
                }
        }

        public void stop() {
                getAgent().getConnection().unregisterRequestHandler(
                                LAUNCH_DEVICE_CONFIGURATION);
                setRegistered(false);
        }

        /**
         * Returns true only for the launch request name, so other request names are left unhandled
         * here; the request payload is the configuration ID.
         */
        public boolean processRequest(Request request,
                        MultiplexedConnection multiplexedConnection) {
                if (LAUNCH_DEVICE_CONFIGURATION.equals(request.getRequestName())) {
                        final String configId = new String(request.getRequestData());
                        LOG.info("Configuring device for config ID " + configId);

                        // Configure on a separate thread so the request handler returns immediately
                        new Thread(new Runnable() {
                                public void run() {
                                        try {
                                                configureDevice(configId);
                                        } catch (IOException e) {
                                                LOG.error("Failed to configure device");
                                        }
                                }
                        }).start();
                        // Returns before configuration finishes; its outcome reaches the user only
                        // through GUI popups and the log.
                        return true;
                }

                return false;
        }

        public void postReply(MultiplexedConnection multiplexedConnection) {
        }

        /**
         * Must be called before a manifest is processed for the tag to be recognised; a later call
         * with the same tag replaces the earlier installer.
         */
        public void registerInstaller(DeviceConfigurationInstaller installer,
                        String tagName) {
                installers.put(tagName, installer);
        }

        public void rebuildPopupMenu() {
        }

        /**
         * Validates the ID as a directory name under the agent cache, fetches files and then the
         * manifest, processes the manifest, and finally tries to delete the per-ID directory.
         */
        private void configureDevice(String configId) throws IOException {
                File confDir =
                                new File(getAgent().getConfiguration().getCacheDir(),
                                                "applications" + File.separator + "valrivik-agent"
                                                                + File.separator + "device-config-agent"
                                                                + File.separator + "conf");
                // The ID becomes a path segment, so it must be checked before anything is created
                // or requested.
                File tempDir = new File(confDir, configId);
                // Example: with confDir ending in "conf", the ID "../other" resolves to a sibling
                // of conf, so it fails the check and no directory, request or popup follows.
                if (!isWithinDirectory(confDir, tempDir)) {
                        throw new IOException("Invalid Device Configuration ID '" + configId + "'");
                }

                // Notify the client that the process is beginning
                getAgent().getGUI().popup(null,
                                Messages.getString("deviceconfig.windows.popup.configuring"),
                                Messages.getString("deviceconfig.windows.popup.title"), null,
                                3000);

                // An IOException from either fetch propagates to the caller, but only after the
                // finally block has tried to delete tempDir.
                try {
                        // Fetch the files from the server and build temporary directory
                        fetchConfigurationFiles(tempDir, configId);

                        // Fetch the manifest file from the server
                        Document manifest = fetchManifest(configId);

                        // Process the manifest and perform the specified configuration steps
                        try {
                                // Manifest errors are only logged; any failure still reaches the
                                // cleanup below, so no extracted files are left in place.
                                processManifest(manifest, tempDir);
                        } catch (ManifestParseException e) {
                                LOG.error("Failed to process device configuration manifest file.", e);
                        }
                } finally {
                        // Finally, Clean up the conf directory
                        if (!Utils.deleteFileOrDirectory(tempDir)) {
                                LOG.warn("Failed to delete temporary directory: " + tempDir.getPath());
                        }
                }
        }

        /**
         * Compares canonical paths, which resolves ".." segments and symbolic links. The separator
         * is appended to the base so a sibling does not pass: base "/a/conf" becomes "/a/conf/",
         * so "/a/conf2/x" fails and "/a/conf/job1" passes. The base directory itself also fails,
         * because its path lacks the trailing separator.
         */
        private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
                String basePath = baseDir.getCanonicalPath();
                if (!basePath.endsWith(File.separator)) {
                        basePath = basePath + File.separator;
                }
                return file.getCanonicalPath().startsWith(basePath);
        }

        private void fetchConfigurationFiles(File targetDir, String configId)
                        throws IOException {
                // Create the target directory if necessary
                if (!targetDir.exists() && !targetDir.mkdirs()) {
                        throw new IOException("Failed to create temporary directory '"
                                        + targetDir + "'");
                }

                // The ID is sent as the payload, and the reply data is read as a zip archive.
                Request filesRequest = new Request(GET_DEVICE_CONFIGURATION_FILES, configId.getBytes());
                getAgent().sendRequest(filesRequest, true);

                byte[] filesData = filesRequest.getRequestData();

                // Extract the zip into the target dir
                ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(filesData));
                Utils.extractZip(zis, targetDir);
                Utils.closeStream(zis);
        }

        /**
         * Sends the ID and parses the reply bytes into a DOM document. Parser setup failures and
         * parse failures both surface as the same IOException, so callers handle them like fetch
         * errors.
         */
        private Document fetchManifest(String configId) throws IOException {
                Request manifestRequest = new Request(GET_DEVICE_CONFIGURATION_MANIFEST, configId.getBytes());
                getAgent().sendRequest(manifestRequest, true);

                byte[] manifestData = manifestRequest.getRequestData();

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities in the received manifest
                try {
                        // If the parser implementation rejects either feature, only a warning is
                        // logged and parsing continues with the factory defaults.
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                        LOG.warn("Unable to disable external entities for manifest parsing", e);
                }
                DocumentBuilder builder = null;

                try {
                        builder = factory.newDocumentBuilder();
                        return builder.parse(new ByteArrayInputStream(manifestData));
                } catch (ParserConfigurationException e) {
                        throw new IOException("Unable to parse Device Configuration manifest received from server");
                } catch (SAXException e) {
                        throw new IOException("Unable to parse Device Configuration manifest received from server");
                }
        }

        /**
         * Requires at least one configuration item and a valid options section, installs every
         * item, then shows a success or failure popup and dialog.
         */
        private void processManifest(Document xml, File configDir) throws ManifestParseException {
                // If debugging is enabled, then write the received manifest to the log
                if (LOG.isDebugEnabled()) {
                        writeManifestToLog(xml);
                }

                // Evaluate the XPath statement to find the list of configuration items
                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();

                NodeList items = null;
                try {
                        // Selects every element child of configurationItems under the root
                        // manifest element, in document order.
                        XPathExpression expr = xpath.compile("/manifest/configurationItems/*");
                        items = (NodeList) expr.evaluate(xml, XPathConstants.NODESET);

                        // An absent or empty list is a manifest error, so a manifest without items
                        // never shows a success dialog.
                        if (items == null || items.getLength() == 0) {
                                throw new ManifestParseException("Unable to locate configuration items in manifest");
                        }
                } catch (XPathExpressionException e) {
                        throw new ManifestParseException("Unable to locate configuration items in manifest", e);
                }

                // Options are parsed before any installer runs, so a malformed options section
                // aborts before anything is installed.
                DeviceConfigurationAgentOptions options = parseConfigurationOptions(xml);

                // Successively install each configuration item
                boolean success = parseConfigurationItems(items, options, configDir);

                // Everything is done! Notify the user.
                if (success) {
                        // When launch is allowed, success shows no popup or dialog, while failure
                        // below is reported in either case.
                        if (!options.isLaunchAllowed()) {
                                getAgent().getGUI().popup(null,
                                                Messages.getString("deviceconfig.windows.popup.success"),
                                                Messages.getString("deviceconfig.windows.popup.title"), null,
                                                3000);

                                getAgent().getGUI().confirm(null, 0,
                                                Messages.getString("ok.title"), null,
                                                Messages.getString("deviceconfig.windows.completion.title"),
                                                Messages.getString("deviceconfig.windows.success.message"));
                        }
                } else {
                        // Reached when at least one installer threw
                        // ConfigurationInstallationException, even if the other items installed.
                        getAgent().getGUI().popup(null,
                                        Messages.getString("deviceconfig.windows.popup.failure"),
                                        Messages.getString("deviceconfig.windows.popup.title"), null,
                                        3000);

                        getAgent().getGUI().confirm(null, 0,
                                        Messages.getString("ok.title"), null,
                                        Messages.getString("deviceconfig.windows.completion.title"),
                                        Messages.getString("deviceconfig.windows.failure.message"));
                }
        }

        /**
         * Serialises the DOM with an identity transform and masks credential attributes before
         * debug logging. The patterns match double-quoted values, for example psk="abc123" becomes
         * psk="********".
         */
        private void writeManifestToLog(Document xml) {
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = null;

                try {
                        StringWriter writer = new StringWriter();
                        transformer = tf.newTransformer();
                        transformer.transform(new DOMSource(xml), new StreamResult(writer));

                        String output = writer.getBuffer().toString();
                        output = output.replaceAll("password=\\\"[^\\\"]*\"", "password=\"********\"");
                        output = output.replaceAll("psk=\\\"[^\\\"]*\"", "psk=\"********\"");

                        LOG.debug("Received manifest from server:\n" + output);
                } catch (TransformerConfigurationException e) {
                        LOG.debug("Unable to write manifest to log", e);
                } catch (TransformerException e) {
                        LOG.debug("Unable to write manifest to log", e);
                }
        }

        /**
         * Builds the options shared by every installer from attributes of the single
         * configurationOptions element and its single shortcuts child.
         */
        private DeviceConfigurationAgentOptions parseConfigurationOptions(Document xml) throws ManifestParseException {
                DeviceConfigurationAgentOptions options = new DeviceConfigurationAgentOptions();

                // Get the list of <configurationOptions> nodes (should be just 1)
                NodeList optionsNodeList = xml.getElementsByTagName("configurationOptions");
                if (optionsNodeList.getLength() != 1) {
                        throw new ManifestParseException("Could not locate a unique options entry in the manifest");
                }

                // The cast holds because getElementsByTagName returns only elements.
                Element optionsElement = (Element) optionsNodeList.item(0);

                // Configuration options are represented as XML attributes on <configurationOptions> element
                options.setLaunchAllowed("yes".equals(optionsElement.getAttribute("launchAllowed")));

                // Get the list of <shortcuts> nodes (should be just 1)
                NodeList shortcutNodeList = optionsElement.getElementsByTagName("shortcuts");
                // Only descendants of the options element are searched, so a shortcuts element
                // elsewhere in the document is not counted.
                if (shortcutNodeList.getLength() != 1) {
                        throw new ManifestParseException("Could not locate a unique shortcut options entry in the manifest");
                }

                Element shortcutsElement = (Element) shortcutNodeList.item(0);
                // Each flag is true only for exactly "yes"; values such as "Yes" or "true", or a
                // missing attribute, give false. folderName is copied as it stands.
                options.setReplaceExistingShortcuts("yes".equals(shortcutsElement.getAttribute("replaceExisting")));
                options.setGroupShortcutsInFolder("yes".equals(shortcutsElement.getAttribute("groupInFolder")));
                options.setShortcutFolderName(shortcutsElement.getAttribute("folderName"));
                options.setAddToBrowser("yes".equals(shortcutsElement.getAttribute("addToBrowser")));
                options.setAddToDesktop("yes".equals(shortcutsElement.getAttribute("addToDesktop")));
                options.setAddToStartMenu("yes".equals(shortcutsElement.getAttribute("addToStartMenu")));

                return options;
        }

        /**
         * Returns false if any installer failed. An unmapped tag throws at once, so items before
         * it stay installed and items after it never run. Example: for ipsec, foo, pptp, ipsec
         * installs, foo throws, pptp is skipped, and no result dialog is shown.
         */
        private boolean parseConfigurationItems(NodeList items, DeviceConfigurationAgentOptions options, File configDir) throws ManifestParseException {
                boolean success = true;

                for (int i = 0; i < items.getLength(); i++) {
                        Element item = (Element) items.item(i);
                        String tagName = item.getTagName();

                        LOG.debug("Processing <" + tagName + "> element");

                        // Look up the appropriate installer for the given configuration type.
                        DeviceConfigurationInstaller installer = installers.get(tagName);
                        if (installer != null) {
                                // Install the configuration. If the process fails, then
                                // log the event and continue to process any further
                                // specified configuration items
                                try {
                                        // Each installer receives the whole item element, the
                                        // shared options, the extracted file directory and the
                                        // agent.
                                        installer.install(item, options, configDir, getAgent());
                                } catch (ConfigurationInstallationException e) {
                                        // The failure is only recorded, and the loop continues
                                        // with the next item.
                                        success = false;
                                        LOG.error("Failed to install configuration: " + e.getConfigName(), e);
                                }
                        } else {
                                throw new ManifestParseException("No configuration installer found for element '" + tagName + "'");
                        }
                }

                return success;
        }

        /**
         * Checked exception private to this class; the manifest steps throw it, and
         * configureDevice catches it and only logs it.
         */
        private static class ManifestParseException extends Exception {
                public ManifestParseException(String message) {
                        super(message);
                }

                public ManifestParseException(String message, Throwable t) {
                        super(message, t);
                }
        }
}

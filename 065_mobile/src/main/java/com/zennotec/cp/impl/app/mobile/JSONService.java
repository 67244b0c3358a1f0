/*
 * Exposes JSON-RPC methods to mobile devices as an OSGi remote service. The constructor registers
 * this object under both the remote service and the authenticator interfaces, opens a cloud
 * message handler and adjusts the JSON-RPC default context configuration. Every call enters
 * handleRequest, which can dump the request, delegates to handleRequest0 and records an RPC
 * history entry in a finally block. handleRequest0 dispatches on the method name: most methods
 * first resolve and verify a trusted device id, from a client certificate or a remote-access
 * header, and then call a handler that checks the JSON params and builds the reply through
 * JSONHandler. Configurable and group address lists are cached in the HTTP session once one
 * exists, and the events channel keeps one DeviceEventManager per session. close unregisters the
 * service and closes the security and cloud handlers.
 */
package com.zennotec.cp.impl.app.mobile;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.mobile.MobileApplication;
import com.zennotec.cp.app.mobile.MobileDeviceInfo;
import com.zennotec.cp.app.mobile.MobileException;
import com.zennotec.cp.app.mobile.RPCHistory;
import com.zennotec.cp.app.mobile.RPCHistoryCall;
import com.zennotec.cp.impl.app.mobile.event.DeviceEventManager;
import com.zennotec.cp.impl.app.mobile.event.DeviceUnpairedEvent;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * JSONService
 * 
 * This class represents a remote JSON service that can be accessed by mobile
 * devices.
 * 
 */
public class JSONService implements RemoteService, RemoteAuthenticator {

	/** Log level */
	private static final int LOG_LEVEL = 3;

	// Public interface
	public static final String PID = "com.zennotec.cp.sys.mobile.ConnectionManager";

	/**
	 * Method names that handleRequest0 compares against the incoming method string.
	 * registerService advertises them as PID + "/" + name entries in the exported method list.
	 */
	public static final String PAIR = "pair";
	public static final String CERTIFICATE = "certificate";
	public static final String UNREGISTER = "unregister";
	public static final String GET_ALL_CONFIGS = "getAllConfigs";
	public static final String GET_CONFIGS_TIMESTAMPS = "getConfigsTimestamps";
	public static final String GET_CONFIGS = "getConfigs";
	public static final String GET_USER_LANGUAGES = "getUserLanguages";
	public static final String GET_ALL_LOCALIZATIONS = "getAllLocalizations";
	public static final String GET_GA_VALUES = "getGAValues";
	public static final String SEND_GA_VALUE = "sendGAValue";

	public static final String EVENTS_CHANNEL = "eventsChannel";
	public static final String GET_INFO = "getInfo";
	public static final String KEEP_ALIVE = "keepAlive";
	public static final String GET_DP_VALUES = "getDPValues";
	public static final String CLOUD_REGISTER = "cRegister";
	public static final String CLOUD_UNREGISTER = "cUnregister";
	public static final String CLOUD_STATUS = "cStatus";
	public static final String GET_TYPES = "getTypes";

	// Internal
	public static final String DEVICEID_PARAM = "DEVICEID";
	/**
	 * Session attribute keys. EVENT_MANAGER_PARAM holds the session's DeviceEventManager.
	 * ALL_CONFIGURABLE_LIST_PARAM and GA_LIST_PARAM hold the cached lists read by
	 * getDeviceConfigurableList and getDeviceGroupAddressList.
	 */
	public static final String EVENT_MANAGER_PARAM = "EVENT_MANAGER";
	public static final String ALL_CONFIGURABLE_LIST_PARAM = "ALL_CONFIGURABLES";
	public static final String GA_LIST_PARAM = "GA_LIST";
	public static final String SESSION_TRACKER_PARAM = "SESSION_TRACKER";

	public static final int STATUS_UNREGISTERED_DEACTIVATED = 10; // not exist
																	// in
																	// cloud,
																	// not
																	// active
	public static final int STATUS_UNREGISTERED_ACTIVATED = 11; // was in cloud
																// and was
																// unregistered,
																// not
																// active
	public static final int STATUS_REGISTERED_DEACTIVATED = 12; // registered in
																// cloud, not
																// active
	public static final int STATUS_REGISTERED_ACTIVATED = 13; // registered in
																// cloud, active

	/** Should requests be dumped */
	private static boolean DUMP_ON = System.getProperty("bje.app.mobile.debug",
			"false").equals("true");

	// Private members
	private BundleContext bc = null;
	/**
	 * Source of device state, configurables, group addresses, CP info and the RPC history used by
	 * every handler.
	 */
	private MobileApplicationImpl appService = null;
	private ServiceRegistration jsonServiceReg = null;
	/**
	 * Builds the JSON replies for the data handlers. close sets it to null.
	 */
	private JSONHandler jsonHandler = null;
	private SecurityHandler securityHandler = null;
	/**
	 * Carries out the cloud register, unregister and status calls. The constructor opens it and
	 * close closes it.
	 */
	private BJEMessageHandler cloudHandler = null;
	/**
	 * Static lock shared by all instances. It only guards the check-and-create of a session's
	 * DeviceEventManager in handleEventsChannel.
	 */
	private static Object eventsLock = new Object();

	/**
	 * Constructor
	 * 
	 * @param bc
	 *            The bundle context
	 * @param appService
	 *            The appService
	 */
	public JSONService(BundleContext bc, MobileApplicationImpl appService) {
		// jsonHandler and securityHandler are built before registerService, so both exist when the
		// service becomes visible and calls can be dispatched to it.
		this.bc = bc;
		this.appService = appService;
		jsonHandler = new JSONHandler();
		securityHandler = new SecurityHandler(appService);
		registerService();

		cloudHandler = new BJEMessageHandler(bc, appService);
		cloudHandler.open();

		// Runs after registration. It only changes the ConfigurationAdmin entry of the JSON-RPC
		// default context and does not affect this service's own registration.
		disableJsonRpcDefaultContext();
	}

	/**
	 * close
	 * 
	 * Closes the JSONService.
	 */
	public void close() {
		// The service is unregistered first, so no new calls are dispatched while the handlers are
		// being closed.
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("Close");
		unregisterService();
		// Any handler that builds a reply through jsonHandler would fail after close.
		jsonHandler = null;
		if (securityHandler != null) {
			securityHandler.close();
		}
		if (cloudHandler != null) {
			cloudHandler.close();
		}
	}

	/**
	 * Remote access is always allowed.
	 * 
	 * @param deviceId
	 *            the device id
	 * 
	 * @return true
	 */
	protected boolean isRemoteAccessAllowed(String deviceId) {
		return true;
	}

	/**
	 * !!!IMPORTANT: Place your logic in this method implementation carefully to
	 * insure that adversarial requests will be rejected !!!<br>
	 * 
	 * This method will be invoked just before a remote method is invoked by the
	 * generic remote service implementation.<br>
	 * <i>It could be implemented to perform authentication and authorization
	 * according to respective security policy prior to remote method call.</i><br>
	 * The method receives the caller request, responce, remote service id and
	 * method name as arguments. If the method returns true, the execution of
	 * the requested remote service method will continue otherwise if the method
	 * returns false the remote caller will receive an error response.<br>
	 * 
	 * @param HttpServletRequest
	 *            request
	 * @param HttpServletResponse
	 *            response
	 * @param serviceId
	 *            The "service.pid" of the invoked remote service.
	 * @param method
	 *            The remote method which is about to be invoked.
	 * 
	 * @return true if remote call will continue and false whether an error
	 *         responce will be returned to the caller.
	 */
	public boolean handleSecurity(HttpServletRequest request,
			HttpServletResponse response, String servicePid, String method)
			throws IOException {

		// Accepts every call at this stage. Per-device checks happen later, inside handleRequest0,
		// through getDeviceIdTrustedRequest or getDeviceIdTrustedCloudRequest for the methods that
		// need them.
		return true;
	}

	/**
	 * JSON request handler
	 * 
	 * This method is called by JSON proxy and represents the request handler.
	 * 
	 * @param method
	 * @param params
	 * @param request
	 * @return Object Response
	 * @throws Exception
	 */
	public Object handleRequest(String method, JSONArray params,
			HttpServletRequest request) throws Exception {

		// Dumping is enabled only when the system property bje.app.mobile.debug is "true".
		// getSession(false) keeps the dump from creating a session as a side effect.
		if (DUMP_ON) {
			synchronized (this) {
				HttpSession session = request.getSession(false); // do not
																	// create
																	// session
				System.out
						.println("###NEW REQUEST. IP: "
								+ request.getRemoteHost()
								+ " METHOD: "
								+ method
								+ " SESSION: "
								+ (session != null ? session.getId() : "none")
								+ " SECURED: "
								+ request.isSecure()
								+ " HEADERS:\r\n" + readRequestHeaders(request));
			}
		}

		// t1 is both the call timestamp stored in the history and the start time for the measured
		// duration.
		long t1 = System.currentTimeMillis();
		try {
			// Exceptions are rethrown unchanged after being dumped, so the caller still receives
			// the original error code, and the finally block still records the call.
			return handleRequest0(method, params, request);
		} catch (RemoteServiceException rse) {
			if (DUMP_ON)
				System.out.println(" MobileException: "
						+ rse.getErrorCode() + " " + rse.getMessage());
			throw rse;
		} catch (Exception e) {
			if (DUMP_ON)
				System.out.println(" Exception: " + e.getMessage());
			throw e;
		} finally {

			// save call to RPC history
			RPCHistory rpcHistory = appService.getRPCHistory();
			// A missing RPCHistory is treated the same as a disabled one, and nothing is recorded.
			boolean rpcEnabled = rpcHistory != null ? rpcHistory.isEnabled()
					: false;
			if (rpcEnabled) {
				// Synchronized on this, so concurrent requests add their history entries one at a
				// time.
				synchronized (this) {
					HttpSession session = request.getSession(false); // do not
																		// create
																		// session
					String sessionId = session != null ? session.getId()
							: null;
					// Because the params are never stored, values such as the certificate PIN or
					// the cloud password do not end up in the history.
					String params0 = ""; // no params saved to the history
					long callTimestamp = t1;
					// Measured in the finally block, so failed calls are recorded too. For
					// example, t1 = 1000 and a finish at 1250 give an execution time of 250 ms.
					long executionTime = System.currentTimeMillis()
							- callTimestamp;
					boolean secured = request.isSecure();
					RPCHistoryCall rpcCall = new RPCHistoryCall(
							request.getRemoteHost(), secured, sessionId,
							method, params0, callTimestamp, executionTime);
					rpcHistory.addRPCHistoryCall(rpcCall);
				}
			}

			if (DUMP_ON) {
				synchronized (this) {
					HttpSession session = request.getSession(false); // do not
																		// create
																		// session
					System.out
							.println(" FINISED REQUEST. IP: "
									+ request.getRemoteHost()
									+ " METHOD: "
									+ method
									+ " SESSION: "
									+ (session != null ? session.getId()
											: "none")
									+ " SECURED: " + request.isSecure()
									+ " TIME: "
									+ (System.currentTimeMillis() - t1));
				}
			}

		}
	}

	/**
	 * Builds one line per header name as three spaces, the name, a space and the value, followed
	 * by CRLF. getHeader returns only the first value of a repeated header.
	 */
	private String readRequestHeaders(HttpServletRequest req) {
		StringBuffer sb = new StringBuffer();
		Enumeration e = req.getHeaderNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			sb.append("   ").append(key).append(" ").append(req.getHeader(key))
					.append("\r\n");
		}
		return sb.toString();
	}

	public Object handleRequest0(String method, JSONArray params,
			HttpServletRequest request) throws Exception {

		// All of this work, including the jsonTree walk, happens only when debug logging is on for
		// LOG_LEVEL.
		if (Logger.isDebugOn(LOG_LEVEL)) {
			boolean isRemoteAccess = appService.isRemoteAccess(request);
			HttpSession session = request.getSession(false); // do not create
																// session
			// keep pin codes and passwords out of the log
			JSONArray loggedParams = (CERTIFICATE.equals(method)
					|| CLOUD_REGISTER.equals(method) || CLOUD_UNREGISTER
					.equals(method)) ? null : params;
			// For certificate, cRegister and cUnregister, loggedParams is null. The log then shows
			// an empty argument list and the single tree line "null {null}" instead of the PIN or
			// password.
			StringBuffer paramsSb = jsonTree(new StringBuffer(), loggedParams, "");
			debug("[" + request.getRemoteAddr() + "] ["
					+ (session != null ? session.getId() : "no session") + "]"
					+ " JSON request: " + method + "(" + dumpParams(loggedParams)
					+ ")" + "\r\n " + paramsSb + "\r\n" + " secure http request: "
					+ request.isSecure() + "\r\n" + " remote access: "
					+ isRemoteAccess);
		}

		Object result = null;
		try {

			// Every trusted method resolves deviceId before calling its handler. If resolution
			// throws a MobileException (for example 401 for an untrusted device), it reaches the
			// RemoteServiceException catch and the handler never runs.
			if (KEEP_ALIVE.equals(method)) {
				String deviceId = getDeviceIdTrustedRequest(method, request);
				result = handleKeepAlive(deviceId, params, request);
			} else if (SEND_GA_VALUE.equals(method)) {
				String deviceId = getDeviceIdTrustedRequest(method, request);
				result = handleSendGAValue(deviceId, params, request);
			} else if (EVENTS_CHANNEL.equals(method)) {
				String deviceId = getDeviceIdTrustedRequest(method, request);
				result = handleEventsChannel(deviceId, params, request);
			} else if (GET_ALL_CONFIGS.equals(method)) {
				String deviceId = getDeviceIdTrustedRequest(method, request);
				result = handleGetAllConfigs(deviceId, params, request);
			} else if (GET_CONFIGS_TIMESTAMPS.equals(method)) {
				String deviceId = getDeviceIdTrustedRequest(method, request);
				result = handleGetConfigsTimestamps(deviceId, params, request);
			} else if (GET_CONFIGS.equals(method)) {
				String deviceId = getDeviceIdTrustedRequest(method, request);
				result = handleGetConfigs(deviceId, params, request);
			} else if (GET_USER_LANGUAGES.equals(method)) {
				String deviceId = getDeviceIdTrustedRequest(method, request);
				result = handleGetUserLanguages(deviceId, params, request);
			} else if (GET_ALL_LOCALIZATIONS.equals(method)) {
				String deviceId = getDeviceIdTrustedRequest(method, request);
				result = handleGetAllLocalizations(deviceId, params, request);
			} else if (GET_GA_VALUES.equals(method)) {
				String deviceId = getDeviceIdTrustedRequest(method, request);
				result = handleGetGAValues(deviceId, params, request);
			} else if (GET_DP_VALUES.equals(method)) {
				String deviceId = getDeviceIdTrustedRequest(method, request);
				result = handleGetDPValues(deviceId, params, request);
			} else if (UNREGISTER.equals(method)) {
				String deviceId = getDeviceIdTrustedRequest(method, request);
				result = handleUnregister(deviceId, params, request);
			} else if (CLOUD_REGISTER.equals(method)) {
				// The cloud methods use the cloud variant. It rejects certificates refused by
				// isCloudRequestAllowed and always takes the device id from securityHandler, never
				// from the remote-access header.
				String deviceId = getDeviceIdTrustedCloudRequest(method,
						request);
				result = handleCloudRegister(deviceId, params, request);
			} else if (CLOUD_UNREGISTER.equals(method)) {
				String deviceId = getDeviceIdTrustedCloudRequest(method,
						request);
				result = handleCloudUnregister(deviceId, params, request);
			} else if (CLOUD_STATUS.equals(method)) {
				String deviceId = getDeviceIdTrustedCloudRequest(method,
						request);
				result = handleCloudStatus(deviceId, params, request);
			} else if (PAIR.equals(method)) {
				// pair, getInfo and certificate are called without any device check, because they
				// are used before a device has become trusted.
				result = handlePair(params, request);
			} else if (GET_INFO.equals(method)) {
				result = handleGetInfo(params, request);
			} else if (CERTIFICATE.equals(method)) {
				result = handleCertificate(params, request);
			} else if (GET_TYPES.equals(method)) {
				String deviceId = getDeviceIdTrustedRequest(method, request);
				result = handleGetTypes(deviceId, params, request);
			} else {
				// -32601 is the JSON-RPC error code for a method that does not exist.
				throw new RemoteServiceException("unsupported: " + method,
						-32601);
			}

			// The full reply is logged only at debug level 4.
			if (Logger.isDebugOn(4)) {
				Logger.debug(4, "[" + request.getRemoteAddr()
						+ "] JSON response: " + result);
			}
		} catch (RemoteServiceException rse) {
			// Code 402 is the "pair canceled" reply from handlePair. It is rethrown without an
			// error log, while every other RemoteServiceException is logged first.
			if (rse.getErrorCode() == 402) {
				// is ok - no logging needed
			} else {
				error(rse.getMessage(), rse);
			}
			throw rse; // tunel exception
		} catch (Exception e) {
			// Any other exception is logged, printed and replaced by a MobileException with code
			// 500 that carries only its message, which may be null.
			error(e.getMessage(), e);
			e.printStackTrace();
			throw new MobileException(e.getMessage(), 500);
		} catch (Throwable t) {
			t.printStackTrace();
			error(t.getMessage(), t);
			throw new MobileException(t.getMessage(), 500);
		}
		return result;
	}

	/**
	 * Joins the params with ", ". For example, ["a", 1, true] gives "a, 1, true". If get fails for
	 * an element, the element is skipped but its separator is still written.
	 */
	private String dumpParams(JSONArray params) {
		StringBuffer sb = new StringBuffer();
		if (params != null) {
			for (int i = 0; i < params.length(); i++) {
				try {
					sb.append(params.get(i));
				} catch (Exception e) {
				}
				if (i < params.length() - 1)
					sb.append(", ");
			}
		}
		return sb.toString();
	}

	/**
	 * Dump JSON params
	 */
	public static StringBuffer jsonTree(StringBuffer sb, Object obj,
			String offset) throws Exception {

		// Each nesting level adds two spaces of indent. For example, {"a":["x"]} with offset ""
		// produces the lines "a", "  0" and "    x {java.lang.String}". Object keys appear in the
		// order JSONObject.keys returns them.
		String newOffset = offset + "  ";
		if (obj instanceof JSONObject) {

			JSONObject json = (JSONObject) obj;
			Iterator iter = json.keys();
			String key = null;
			Object value = null;
			while (iter.hasNext()) {
				key = (String) iter.next();
				value = json.get(key);
				sb.append(offset + key).append("\r\n");
				jsonTree(sb, value, newOffset);
			}

		} else if (obj instanceof JSONArray) {

			JSONArray json = (JSONArray) obj;
			Object value = null;
			for (int i = 0; i < json.length(); i++) {
				value = json.get(i);
				sb.append(offset + i).append("\r\n");
				jsonTree(sb, value, newOffset);
			}

		} else if (obj != null) {
			sb.append(
					offset + obj + " {" + obj.getClass().getName() + "}")
					.append("\r\n");
		} else {
			// A null value prints as the literal text "null {null}" at the current offset.
			sb.append(offset + obj + " {null}").append("\r\n");
		}
		return sb;
	}

	private void registerService() {

		// Service properties for the registration. service.pid is set to PID, and that same PID
		// prefixes every exported method name.
		Hashtable props = new Hashtable(5);
		props.put("service.pid", PID);
		props
				.put("service.exported.interfaces", new String[] { "*" });
		// The exported list is kept separately from the dispatch chain in handleRequest0, so
		// adding a method means changing both places.
		props.put("remote.exported.methods", new String[] {
				PID + "/" + PAIR, PID + "/" + CERTIFICATE,
				PID + "/" + UNREGISTER, PID + "/" + GET_ALL_CONFIGS,
				PID + "/" + GET_CONFIGS_TIMESTAMPS, PID + "/" + GET_CONFIGS,
				PID + "/" + GET_USER_LANGUAGES,
				PID + "/" + GET_GA_VALUES, PID + "/" + SEND_GA_VALUE,
				PID + "/" + EVENTS_CHANNEL, PID + "/" + GET_INFO,
				PID + "/" + KEEP_ALIVE, PID + "/" + GET_DP_VALUES,
				PID + "/" + CLOUD_REGISTER, PID + "/" + CLOUD_UNREGISTER,
				PID + "/" + CLOUD_STATUS, PID + "/" + GET_TYPES });

		props.put("service.secure.custom", PID);
		Logger.info(LOG_LEVEL, "Register JSON remote service");

		// The object is registered under both interfaces, so the same instance serves the calls
		// and answers handleSecurity for them.
		jsonServiceReg = bc
				.registerService(new String[] {
						RemoteService.class.getName(),
						RemoteAuthenticator.class.getName() }, this,
						props);
	}

	/**
	 * Can be called more than once. After the first call the registration is null and later calls
	 * do nothing.
	 */
	private void unregisterService() {
		if (jsonServiceReg != null) {
			Logger.info(LOG_LEVEL, "Unregister JSON remote service");
			jsonServiceReg.unregister();
			jsonServiceReg = null;
		}
	}

	private String getRemoteAddress(HttpServletRequest request) {
		// The x-real-ip request header, when present, takes priority over the socket address. Only
		// the trusted-request path uses this address, for updateTrustedDevice.
		String address = request.getHeader("x-real-ip"); // HTTP proxy header
		if (address != null)
			return address;
		return request.getRemoteAddr();
	}

	/**
	 * Resolves and verifies the caller's device id. It reads the client certificate on secure
	 * connections, takes the id from the remote-access header or from securityHandler, checks that
	 * the device is trusted and binds the session, then records the device's address and
	 * certificate.
	 */
	private String getDeviceIdTrustedRequest(
			String method, HttpServletRequest request) throws Exception {

		String remoteAddress = getRemoteAddress(request);
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + remoteAddress + "] getDeviceIdTrustedRequest "
					+ "for json method '" + method + "'. Secure: "
					+ request.isSecure());
		// Stays null on plain HTTP, and null is passed on to securityHandler and
		// updateTrustedDevice.
		X509Certificate clientCertificate = null;
		if (request.isSecure()) {
			clientCertificate = securityHandler.getClientCertificate(request);
		}

		String deviceId = null;
		if (appService.isRemoteAccess(request)) {
			deviceId = appService
					.getDeviceIdTrustedRequestFromMPRMHeader(request);
		} else {
			deviceId = securityHandler.getDeviceIdTrustedRequest(request,
					clientCertificate);
		}
		// The trust check runs before updateTrustedDevice, so the address and certificate are
		// stored only for a device that passed it.
		checkDeviceIsTrusted(deviceId, request, clientCertificate);
		appService.updateTrustedDevice(deviceId, remoteAddress,
				clientCertificate);
		return deviceId;
	}

	/**
	 * Same steps as getDeviceIdTrustedRequest, with two differences: the cloud certificate check,
	 * and the socket address (not x-real-ip) stored for the device.
	 */
	private String getDeviceIdTrustedCloudRequest(
			String method, HttpServletRequest request) throws Exception {

		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr()
					+ "] getDeviceIdTrustedCloudRequest " + "for json method '"
					+ method + "'. Secure: " + request.isSecure());

		X509Certificate clientCertificate = null;
		if (request.isSecure()) {
			clientCertificate = securityHandler.getClientCertificate(request);
			// Only applied on secure connections. A plain HTTP request skips this check, and
			// securityHandler then resolves the id without a certificate.
			if (!securityHandler.isCloudRequestAllowed(clientCertificate)) {
				throw new MobileException(
						"Cloud request is not allowed. Old certificate is used.",
						400);
			}
		}

		String deviceId = securityHandler.getDeviceIdTrustedRequest(request,
				clientCertificate);

		checkDeviceIsTrusted(deviceId, request, clientCertificate);
		appService.updateTrustedDevice(deviceId, request.getRemoteAddr(),
				clientCertificate);

		return deviceId;
	}

	/**
	 * Checks run in this order: a device state other than 2 gives 401, a null id gives 400, and
	 * any failure in handleHttpSession gives 500.
	 */
	private void checkDeviceIsTrusted(String deviceId,
			HttpServletRequest request, X509Certificate clientCertificate)
			throws MobileException {

		int deviceState = appService.getMobileDeviceState(deviceId);
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Device: " + deviceId + " state: "
					+ MobileApplication.DEVICE_STATES[deviceState]
					+ (" certificate: " + (clientCertificate != null ? "yes"
							: "no")));
		}
		// only trusted devices (state 2) are accepted
		if (deviceState != 2) {
			throw new MobileException(
					"Device is not trusted. DeviceId: " + deviceId,
					401);

		}
		if (deviceId == null) {
			throw new MobileException("Missing deviceId",
					400);
		}

		try {
			// Binds the device to the HTTP session. Any exception it throws is reduced to its
			// message with code 500.
			securityHandler.handleHttpSession(deviceId, request);
		} catch (Exception e) {
			throw new MobileException(e.getMessage(),
					500);
		}
	}

	/**
	 * Unlike checkDeviceIsTrusted, this accepts any known state, that is, anything except 0. It
	 * returns the state so that handleCertificate can pass it on for a device that is not yet
	 * trusted.
	 */
	private int checkDevice(String deviceId) throws MobileException {

		int deviceState = appService.getMobileDeviceState(deviceId);
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("Device: " + deviceId + " state: "
					+ MobileApplication.DEVICE_STATES[deviceState]);
		}
		// state 0 means the device is unknown
		if (deviceState == 0) {
			throw new MobileException(
					"Device is unknown. DeviceId: " + deviceId,
					400);
		}
		if (deviceId == null) {
			throw new MobileException("Missing deviceId",
					400);
		}
		return deviceState;
	}

	private Object handlePair(JSONArray params, HttpServletRequest request)
			throws MobileException {

		String deviceId = null;
		// Exactly one param is required: the device id, as a string.
		if (params == null || params.length() != 1) {
			throw new MobileException("Missing param",
					400);
		}
		try {
			deviceId = params.getString(0);
		} catch (Exception e) {
			throw new MobileException("Invalid param",
					400);
		}

		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handlePair(" + deviceId
					+ ")");

		try {
			// Result mapping: 0 starts a pair request and replies "OK"; 2 also starts a pair
			// request but replies 409; 1 replies 402; any other value replies 500.
			int pairStatus = appService.pairDevice(deviceId, request
					.getRemoteAddr());
			switch (pairStatus) {
			case 0:
				securityHandler.pairRequest(deviceId, request);
				break;
			case 2:
				securityHandler.pairRequest(deviceId, request);
				throw new MobileException(deviceId + " is already trusted",
						409);
			case 1:
				throw new MobileException(deviceId + " pair canceled",
						402);
			default:
				throw new MobileException("Unknown pairing status: "
						+ pairStatus, 500);
			}
			return "OK";
		} catch (MobileException me) {
			throw me;
		} catch (Exception e) {
			throw new MobileException(e.getMessage(),
					500);
		}
	}

	private Object handleCertificate(JSONArray params, HttpServletRequest request)
			throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleCertificate()");

		// params[0] is the PIN code and params[1] is the certification request string. Any params
		// after the second are ignored.
		if (params == null || params.length() < 2) {
			throw new MobileException("Invalid params",
					400);
		}

		String pinCode = null;
		String certRequest = null;

		try {
			pinCode = params.getString(0);
		} catch (Exception e) {
			throw new MobileException("Invalid params",
					400);
		}
		try {
			certRequest = params.getString(1);
		} catch (Exception e) {
			throw new MobileException("Invalid params",
					400);
		}

		try {
			long validityEndTimestamp = -1;
			String deviceId = null;
			String jsonResponse = null;

			PKCS10CertificationRequest pkcs10Request = null;
			// A decoding failure is fatal only when unsecure clients are not allowed. Otherwise
			// pkcs10Request stays null and the session-based branch below runs.
			try {
				pkcs10Request = securityHandler.decodePKCS10CertificationRequest(certRequest);
			} catch (Exception e1) {
				if (!securityHandler.isUnsecureClientsAllowed()) {
					error("Failed decoding PKCS10CertificationRequest from base64: "
							+ certRequest, e1);
					throw new MobileException("Invalid PKCS10CertificationRequest.",
							400);
				}
			}

			// Secure path: the device id comes from the request, a client certificate is issued,
			// and its encoded form becomes the reply. Its notAfter time becomes the validity end.
			if (pkcs10Request != null) {

				deviceId = securityHandler
						.getDeviceIdFromPKCS10Request(pkcs10Request);
				X509Certificate clientCertificate = securityHandler
						.generateClientCertificate(pkcs10Request);
				jsonResponse = securityHandler
						.encodeClientCertificate(clientCertificate);
				validityEndTimestamp = clientCertificate.getNotAfter()
						.getTime();

			} else { // unsecure clients allowed

				// The check is repeated because this branch is also reached when decoding returned
				// null without throwing.
				if (!securityHandler.isUnsecureClientsAllowed()) {
					error("Failed decoding PKCS10CertificationRequest from base64: "
							+ certRequest, null);
					throw new MobileException("Invalid PKCS10CertificationRequest.",
							400);
				}

				// Session-based path: the device id is read from the session, the reply is "OK"
				// and the validity end stays -1.
				deviceId = securityHandler.getDeviceIdFromSession(request);
				jsonResponse = "OK";
			}

			// The device id is resolved before checkDevice, so an unknown device gets 400 before
			// certificateDeviceRequest sees the PIN.
			int deviceState = checkDevice(deviceId);
			appService.certificateDeviceRequest(deviceId, request
					.getRemoteAddr(), pinCode, deviceState,
					validityEndTimestamp);

			return jsonResponse;
		} catch (MobileException me) {
			throw me;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MobileException(e.getMessage(),
					500);
		}
	}

	private Object handleUnregister(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleUnregister("
					+ deviceId + ")");

		// Accepts no params. A null or empty array passes.
		if (params != null && params.length() > 0)
			throw new MobileException("Invalid params",
					400);

		// The device is unregistered before its session is touched, so a failure in the session
		// handling below cannot undo it.
		appService.unregisterDevice(deviceId);

		// invalidate session if exists
		HttpSession session = request.getSession(false);
		if (session != null) {

			DeviceEventManager eventManager = (DeviceEventManager) session
					.getAttribute(EVENT_MANAGER_PARAM);

			// associate unpaired event to event registry
			if (eventManager != null) {
				if (Logger.isDebugOn(LOG_LEVEL))
					debug("Add device unpaired event: " + deviceId);
				// Queued while the manager is still reachable through the session attribute, just
				// before the session is invalidated.
				eventManager.addEvent(new DeviceUnpairedEvent());
			}

			if (Logger.isDebugOn(LOG_LEVEL))
				debug("Invalidate session for device: " + deviceId);
			try {
				// An invalidation failure is only logged, and the reply is still "OK".
				session.invalidate();
			} catch (Exception e) {
				Logger.error(LOG_LEVEL, "Failed to invalidate session.", e);
			}
		}

		return "OK";
	}

	/**
	 * The visible work for keepAlive is done by getDeviceIdTrustedRequest (trust check, session
	 * binding, device update). This handler ignores params and replies "OK".
	 */
	private Object handleKeepAlive(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleKeepAlive("
					+ deviceId + ")");
		return "OK";
	}

	private Object handleGetInfo(JSONArray params, HttpServletRequest request)
			throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleGetInfo()");

		// Accepts no params. The reply is built from the CP info table without any device check.
		if (params != null && params.length() > 0)
			throw new MobileException("Invalid params",
					400);

		Hashtable infoTable = appService.getCPInfo();
		return jsonHandler.exportCPInfo(infoTable);
	}

	private Object handleGetAllConfigs(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("[" + request.getRemoteAddr() + "] handleGetAllConfigs("
					+ deviceId + ")");
		}
		if (params != null && params.length() > 0)
			throw new MobileException("Invalid params",
					400);

		// The group address list is derived from the configurables. Both lists are served from the
		// session cache when one exists.
		ArrayList configurables = getDeviceConfigurableList(deviceId, request);
		ArrayList gaList = getDeviceGroupAddressList(deviceId, configurables,
				request);
		return jsonHandler.exportConfigurables(configurables, true, gaList);
	}

	private Object handleGetTypes(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL)) {
			debug("[" + request.getRemoteAddr() + "] handleGetTypes(" + deviceId
					+ ")");
		}
		if (params != null && params.length() > 0)
			throw new MobileException("Invalid params",
					400);

		// Same inputs as getAllConfigs, but the reply is built by exportConfigurablesTypes.
		ArrayList configurables = getDeviceConfigurableList(deviceId, request);
		ArrayList gaList = getDeviceGroupAddressList(deviceId, configurables,
				request);
		return jsonHandler.exportConfigurablesTypes(configurables, true, gaList);
	}

	private Object handleGetConfigs(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleGetConfigs("
					+ deviceId + ")");

		// Exactly one string param, the sub filter, is required.
		if (params == null || params.length() != 1)
			throw new MobileException("Invalid params",
					400);

		String subFilterStr = null;
		try {
			subFilterStr = params.getString(0);
		} catch (Exception e) {
			throw new MobileException("Invalid params",
					400);
		}

		// With a filter, the three-argument overload is called directly, so the filtered list is
		// neither read from nor stored in the session. The GA list, however, may still come from
		// the session cache.
		ArrayList configurables = getDeviceConfigurableList(deviceId,
				subFilterStr, request);
		ArrayList gaList = getDeviceGroupAddressList(deviceId, configurables,
				request);

		return jsonHandler.exportConfigurables(configurables, true, gaList);
	}

	private Object handleGetConfigsTimestamps(String deviceId,
			JSONArray params, HttpServletRequest request)
			throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleGetConfigsTimestamps("
					+ deviceId + ")");

		if (params != null && params.length() > 0)
			throw new MobileException("Invalid params",
					400);

		// Only the configurables are needed to build the timestamp reply.
		ArrayList configurables = getDeviceConfigurableList(deviceId, request);
		return jsonHandler.exportConfigurablesTimestamps(configurables, true);
	}

	private Object handleGetUserLanguages(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleGetUserLanguages("
					+ deviceId + ")");

		if (params != null && params.length() > 0)
			throw new MobileException("Invalid params",
					400);

		// Reads the panel user language and the available languages from appService. No
		// device-specific data is used.
		String userLanguage = appService.getPanelUserLanguage();
		String availableLanguages = appService.getAvailableLanguages();

		return jsonHandler.exportUserLanguages(userLanguage, availableLanguages);
	}

	private Object handleGetDPValues(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleGetDPValues("
					+ deviceId + ")");

		// Params are not read. The reply is built from the device's configurables alone.
		ArrayList configurables = getDeviceConfigurableList(deviceId, request);
		return jsonHandler.exportDPValues(configurables);
	}

	private Object handleGetGAValues(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleGetGAValues("
					+ deviceId + ")");

		// The communicator is looked up on each call. If it is missing, the call fails with 500.
		DPProtocolCommunicator eibComm = MobileApplicationFactory
				.getDPProtocolCommunicator();
		if (eibComm == null)
			throw new MobileException("Missing DPProtocolCommunicator",
					500);

		ArrayList configurables = getDeviceConfigurableList(deviceId, request);
		ArrayList gaList = getDeviceGroupAddressList(deviceId, configurables,
				request);

		return jsonHandler.exportGAValues(eibComm, gaList);
	}

	private Object handleSendGAValue(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleSendGAValue("
					+ deviceId + ")");

		// Expects an array of objects, each mapping group address keys to arrays of numbers, for
		// example [{"X":[1,255]}] where X is in the device's GA list. An empty array replies "OK"
		// without sending anything.
		if (params == null)
			throw new MobileException("Invalid params",
					400);

		DPProtocolCommunicator eibComm = MobileApplicationFactory
				.getDPProtocolCommunicator();
		if (eibComm == null)
			throw new MobileException("Missing DPProtocolCommunicator",
					500);

		ArrayList configurables = getDeviceConfigurableList(deviceId, request);
		ArrayList gaList = getDeviceGroupAddressList(deviceId, configurables,
				request);

		try {
			for (int i = 0; i < params.length(); i++) {
				Object param = params.get(i);
				if (!(param instanceof JSONObject)) {
					throw new MobileException("Invalid param[" + i + "]",
							400);
				}
				JSONObject jsonParam = (JSONObject) param;
				Iterator iter = jsonParam.keys();
				while (iter.hasNext()) {
					String ga = (String) iter.next();
					// Addresses outside the device's list are rejected with 400. Values sent
					// earlier in the same call, for earlier keys or objects, have already been
					// written at that point.
					if (!gaList.contains(ga)) {
						throw new MobileException("Unknown " + ga,
								400);
					}
					Object value = jsonParam.get(ga);
					sendGAValue(deviceId, eibComm, ga, value);
				}
			}
			return "OK";
		} catch (MobileException me) {
			throw me;
		} catch (Exception e) {
			// Other failures, such as a JSONException or a non-numeric byte in sendGAValue, are
			// reported as 400.
			throw new MobileException("Invalid params",
					400);
		}
	}

	private Object handleEventsChannel(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleEventsChannel("
					+ deviceId + ")");

		if (params == null || params.length() != 1)
			throw new MobileException("Invalid params",
					400);

		int maxWaitTime = 0;
		try {
			// The single param is the maximum wait time passed to getEvents.
			maxWaitTime = params.getInt(0);
		} catch (Exception e) {
			throw new MobileException("Invalid params",
					400);
		}

		DeviceEventManager eventManager = null;

		// Under the shared lock, only one of two concurrent first calls for a session can create
		// the manager. getEvents runs after the lock is released, so a long wait does not block
		// other sessions.
		synchronized (eventsLock) {
			// This is the only place in this service that creates a session. From then on, the
			// configurable and GA list caches are stored in it.
			HttpSession session = request.getSession(true);
			// DeviceEventManager stores the registered events for the device
			eventManager = (DeviceEventManager) session
					.getAttribute(EVENT_MANAGER_PARAM);
			if (eventManager == null) {

				// The session exists at this point, so these lookups also fill the session caches.
				ArrayList configurables = getDeviceConfigurableList(deviceId,
						request);
				ArrayList gaList = getDeviceGroupAddressList(deviceId,
						configurables, request);

				eventManager = new DeviceEventManager(deviceId, session, bc,
						configurables, gaList,
						MobileApplicationFactory.getDPProtocolCommunicator(),
						appService);
				session.setAttribute(EVENT_MANAGER_PARAM, eventManager);
				// The first call only creates the manager and returns an empty JSON object. Later
				// calls wait for events.
				return new JSONObject(); // first call is for initialization
			}
		}

		ArrayList events = eventManager.getEvents(maxWaitTime);

		return jsonHandler.exportEvents(events);
	}

	private Object handleGetAllLocalizations(String deviceId,
			JSONArray params, HttpServletRequest request)
			throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr()
					+ "] handleGetAllLocalizations(" + deviceId + ")");

		ApplicationManager appManager = MobileApplicationFactory
				.getApplicationManager();
		if (appManager == null)
			throw new MobileException("Missing ApplicationManager",
					500);

		// "en" is overwritten in both accepted branches, and a third branch throws, so it never
		// reaches exportLocalizations.
		String language = "en"; // Default
		// No params means the panel user's language. One string param names the language. More
		// than one param gives 400.
		if (params == null || params.length() == 0) {
			// get configurations for logged in user
			language = appService.getPanelUserLanguage();
			if (Logger.isDebugOn(LOG_LEVEL)) {
				debug("Use panel user language: " + language);
			}
		} else if (params.length() == 1) {
			// get configurations for defined language
			try {
				language = params.getString(0);
			} catch (Exception e) {
				throw new MobileException("Invalid params",
						400);
			}
			if (Logger.isDebugOn(LOG_LEVEL)) {
				debug("Use defined language: " + language);
			}
		} else {
			throw new MobileException("Invalid params",
					400);
		}

		ArrayList configurables = getDeviceConfigurableList(deviceId, request);
		return jsonHandler.exportLocalizations(appManager, configurables,
				language);
	}

	private void sendGAValue(String deviceId, DPProtocolCommunicator eibComm,
			String ga, Object value) throws Exception {

		// Each value must be a JSON array of numbers, one per raw byte.
		if (!(value instanceof JSONArray))
			throw new MobileException("Invalid array",
					400);
		JSONArray arr = (JSONArray) value;
		byte[] rawData = new byte[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			// byteValue keeps the low 8 bits. For example, 255 becomes the byte -1 and 256 becomes
			// 0. A non-number element throws ClassCastException, which handleSendGAValue reports
			// as 400.
			rawData[i] = ((Number) arr.get(i)).byteValue();
		}
		try {
			// Any send failure becomes code 500, with the group address and the cause message in
			// the text.
			eibComm.sendGroupValueWrite(ga, rawData, 3,
					"mobile[" + deviceId + "]", null);
		} catch (Exception e) {
			throw new MobileException("Failed to send group address value to "
					+ ga + ". Reason: " + e.getMessage(),
					500);
		}
	}

	private ArrayList getDeviceConfigurableList(String deviceId,
			HttpServletRequest request) throws MobileException {

		ArrayList configurables = null;

		// getSession(false): when there is no session, nothing is cached and the list is rebuilt
		// on every call.
		HttpSession httpSession = request.getSession(false); // don't create !
		if (httpSession != null) {
			try {
				configurables = (ArrayList) httpSession
						.getAttribute(ALL_CONFIGURABLE_LIST_PARAM);
				if (configurables != null) {
					if (Logger.isDebugOn(LOG_LEVEL))
						debug("Get configurable list from session. Device["
								+ deviceId + "] session["
								+ httpSession.getId() + "]");
					return configurables;
				}
			} catch (Exception e) {
				Logger.error(LOG_LEVEL, e.getMessage(), e);
				// Just make sure ALL_CONFIGURABLE_LIST_PARAM will be reloaded.
			}
		}

		// A null filter selects the unfiltered configurable list.
		configurables = getDeviceConfigurableList(deviceId, null, request);

		if (httpSession != null && configurables != null) {
			if (Logger.isDebugOn(LOG_LEVEL))
				debug("Put configurable list in session. Device[" + deviceId
						+ "] session[" + httpSession.getId() + "]");
			httpSession.setAttribute(ALL_CONFIGURABLE_LIST_PARAM,
					configurables);
		}

		return configurables;
	}

	private ArrayList getDeviceConfigurableList(String deviceId,
			String subFilterStr, HttpServletRequest request)
			throws MobileException {

		ArrayList configurables = null;
		try {
			// Without a filter, getCPConfigurables(deviceId) is called; with one, the two-argument
			// overload. MobileExceptions pass through, and other exceptions become 500.
			if (subFilterStr == null)
				configurables = appService.getCPConfigurables(deviceId);
			else
				configurables = appService.getCPConfigurables(deviceId,
						subFilterStr);
			return configurables;
		} catch (MobileException me) {
			throw me;
		} catch (Exception e) {
			throw new MobileException("Exception getting CPConfigurable"
					+ " list. Reason: " + e.getMessage(),
					500);
		}
	}

	/**
	 * The cache key is the session only. Once a list is stored, it is returned whatever
	 * configurables are passed in.
	 */
	private ArrayList getDeviceGroupAddressList(String deviceId,
			ArrayList configurables, HttpServletRequest request)
			throws MobileException {

		ArrayList gaList = null;
		HttpSession httpSession = request.getSession(false); // don't create !
		if (httpSession != null) {
			try {
				gaList = (ArrayList) httpSession.getAttribute(GA_LIST_PARAM);
				if (gaList != null) {
					if (Logger.isDebugOn(LOG_LEVEL))
						debug("Get GroupAddress list from session. Device["
								+ deviceId + "] session["
								+ httpSession.getId() + "]");
					return gaList;
				}
			} catch (Exception e) {
				Logger.error(LOG_LEVEL, e.getMessage(), e);
				// Just make sure GA list will be reloaded.
			}
		}

		try {
			// Computed from the given configurables only on a cache miss. Non-Mobile exceptions
			// become 500.
			gaList = appService.getGroupAddressList(deviceId, configurables);
		} catch (MobileException me) {
			throw me;
		} catch (Exception e) {
			throw new MobileException("Exception getting GroupAddress list. "
					+ "Reason: " + e.getMessage(),
					500);

		}

		if (httpSession != null && gaList != null) {
			if (Logger.isDebugOn(LOG_LEVEL))
				debug("Put GroupAddress list in session. Device[" + deviceId
						+ "] session[" + httpSession.getId() + "]");
			httpSession.setAttribute(GA_LIST_PARAM, gaList);
		}

		return gaList;
	}

	private Object handleCloudRegister(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleCloudRegister("
					+ deviceId + ")");

		// Exactly two params are required: the cloud user and the password.
		if (params == null || params.length() != 2)
			throw new MobileException("Invalid params",
					400);

		try {
			String cuser = params.getString(0);
			String cpass = params.getString(1);

			Hashtable info = appService.getCPInfo();
			// The gateway name and description come from the CP info entries FRIENDLY_NAME and
			// MODEL_DESCRIPTION. The version comes from the bje.cp.fwversion system property and
			// is null if it is unset.
			String gwName = (String) info
					.get("FRIENDLY_NAME");
			String gwVersion = System.getProperty("bje.cp.fwversion");
			String gwDescription = (String) info
					.get("MODEL_DESCRIPTION");

			// The cloud call runs before appService records the registration. If the cloud call
			// throws, nothing is recorded locally.
			cloudHandler.cloudDeviceRegister(deviceId, cuser, cpass, gwName,
					gwVersion, gwDescription);
			appService.cloudRegistered(deviceId, cuser);
			return "OK";
		} catch (MobileException me) {
			throw me;
		} catch (Exception e) {
			throw new MobileException("Exception cloud register. Reason: "
					+ e.getMessage(), 500);
		}
	}

	private Object handleCloudUnregister(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleCloudUnregister("
					+ deviceId + ")");

		if (params == null || params.length() != 2)
			throw new MobileException("Invalid params",
					400);

		try {
			String cuser = params.getString(0);
			String cpass = params.getString(1);

			// As with register, the local cloudUnregistered update happens only after the cloud
			// call returns.
			cloudHandler.cloudDeviceUnregister(deviceId, cuser, cpass);
			appService.cloudUnregistered(deviceId, cuser);
			return "OK";
		} catch (MobileException me) {
			throw me;
		} catch (Exception e) {
			throw new MobileException("Exception cloud unregister. Reason: "
					+ e.getMessage(), 500);
		}
	}

	private Object handleCloudStatus(String deviceId, JSONArray params,
			HttpServletRequest request) throws MobileException {
		if (Logger.isDebugOn(LOG_LEVEL))
			debug("[" + request.getRemoteAddr() + "] handleCloudStatus("
					+ deviceId + ")");

		if (params != null && params.length() > 0)
			throw new MobileException("Invalid params",
					400);

		MobileDeviceInfo mobileInfo = appService
				.getTrustedMobileDeviceInfo(deviceId);
		// The user is null when the device has no trusted device info. The null is passed to
		// cloudDeviceStatus as is.
		String user = mobileInfo != null ? mobileInfo.getRegisteredUser()
				: null;

		int status = cloudHandler.cloudDeviceStatus(deviceId, user);

		// The status is returned as a boxed Integer so the JSON layer can serialise it.
		return new Integer(status);
	}

	private void debug(String msg) {
		Logger.debug(LOG_LEVEL, msg);
	}

	private void error(String msg, Throwable e) {
		Logger.error(LOG_LEVEL, msg, e);
	}

	/**
	 * Disables the JsonRpc default context ("mbs.remote.json-rpc") unless it
	 * is explicitly enabled, so access is granted through
	 * <code>com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator</code>.
	 */
	private void disableJsonRpcDefaultContext() {
		// Writes the configuration only when service.secure.defaultcontext is not already "true".
		// For example, a missing value or "false" is set to "false" and updated, while "true" is
		// left as is. A missing properties table starts as an empty Hashtable.
		ServiceReference ref = bc
				.getServiceReference(ConfigurationAdmin.class.getName());

		if (ref != null) {
			ConfigurationAdmin ca = (ConfigurationAdmin) bc.getService(ref);
			if (ca != null) {
				try {
					Configuration c = ca
							.getConfiguration("mbs.remote.json-rpc");
					if (c != null) {
						Dictionary props = c.getProperties();
						if (props == null)
							props = new Hashtable();
						if (!"true"
								.equals(props
										.get("service.secure.defaultcontext"))) {
							props.put("service.secure.defaultcontext", "false");
							c.update(props);
							Logger.info(LOG_LEVEL,
									"JSON-RPC default http context disabled!");
						}
					}
				} catch (IOException e) {
					error("Error on disable JSON-RPC default http context", e);
				}
				// Runs whenever the ConfigurationAdmin service was obtained, including after a
				// logged IOException, so the service reference is always released.
				bc.ungetService(ref);
			}
		}
	}

}

package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.MacAddress;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server specific utilities.
 */
public class ServerUtils {
    private static final Logger logger = LoggerFactory.getLogger(ServerUtils.class);

    /**
     * Prevents instantiation.
     */
    private ServerUtils() {
    }

    /**
     * Checks the specified http endpoint for the specified http code.
     *
     * @param httpEndpoint The http endpoint to check.
     * @param timeoutSecs  The timeout after which to stop checking and simply fail.
     * @param expectedCode The expected http code.
     * @return The expected http code once received, otherwise the last other http code returned by the server, or -1
     * if none was received.
     */
    public static int checkHttpCode(String httpEndpoint, long timeoutSecs, int expectedCode) {
        // Stays -1 until a status other than the expected one arrives. Connection failures never
        // change it, so a server that never answers yields -1.
        int lastStatus = -1;

        // Deadline in milliseconds, e.g. 30 s gives now + 30000. It is checked only at the top of
        // the loop. One round can take up to 1 s to connect, 10 s to read and 1 s of sleep, so the
        // call can run about 12 s past it. A timeout of 0 or less makes no request and returns -1.
        long endTime = System.currentTimeMillis() + timeoutSecs * 1000;
        while (System.currentTimeMillis() < endTime) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(httpEndpoint).openConnection();
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(10000);

                connection.connect();

                int status = connection.getResponseCode();
                logger.debug("Connected to " + httpEndpoint + " -> HTTP " + status);

                if (status == expectedCode) {
                    return status;
                } else if (status == lastStatus) {
                    logger.debug("Retrying in 1 second ...");
                } else {
                    // Only a change of status is warned about; the same code repeated is logged at
                    // debug level.
                    lastStatus = status;
                    logger.warn("Healthcheck (" + httpEndpoint + ") returned " + status + " instead of " + expectedCode + ". Retrying ...");
                }
            } catch (Exception e) {
                // Any failure, including a timeout or a malformed URL, is retried until the
                // deadline rather than thrown.
                logger.debug("Failed to connect to " + httpEndpoint + " (" + ExceptionUtils.getRootCause(e).getMessage() + "). Retrying in 1 sec ...");
            }
            // The sleep also follows a non-matching status, so requests are spaced about 1 s apart
            // plus the request time.
            ThreadUtils.sleep(1000);
        }
        return lastStatus;
    }

    /**
     * Retrieves the hostname.
     *
     * @return The hostname.
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // When the local host name can't be resolved, the host IP string is returned instead.
            // That call throws FentatraBugException if no IPv4 address is found.
            return findHostIpAddress();
        }
    }

    /**
     * Retrieves the MAC address of localhost, or 00:00:00:00:00:00 if unavailable.
     *
     * @return The MAC address of localhost, or 00:00:00:00:00:00 if unavailable.
     */
    public static MacAddress getMacAddress() {
        try {
            Enumeration<NetworkInterface> nicEnum;
            // Computed once before the loop; on Windows this runs netsh.
            Integer fentatraInterfaceIndex = findFentatraInterfaceIndex();
            // Order of preference: the first up, usable interface with a hardware address, then
            // the interface bound to the local host address, then the one holding the host IP.
            for (nicEnum = NetworkInterface.getNetworkInterfaces(); nicEnum.hasMoreElements(); ) {
                NetworkInterface nic = nicEnum.nextElement();
                if (nic.isUp() && isUsableInterface(nic, fentatraInterfaceIndex)) {
                    if (nic.getHardwareAddress() != null) {
                        return MacAddress.of(nic.getHardwareAddress());
                    }
                }
            }
            NetworkInterface localInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            if (localInterface != null && localInterface.getHardwareAddress() != null) {
                return MacAddress.of(localInterface.getHardwareAddress());
            }
            NetworkInterface nic = NetworkInterface.getByInetAddress(InetAddress.getByName(findHostIpAddress()));
            if (nic != null && nic.getHardwareAddress() != null) {
                return MacAddress.of(nic.getHardwareAddress());
            }
            logger.debug("Unable to obtain MAC address for localhost");
        } catch (Exception e) {
            // Also catches the FentatraBugException from findHostIpAddress, so this method never
            // throws and falls through to the six zero bytes below.
            logger.debug("Unable to obtain MAC address for localhost: " + e.getMessage());
        }
        return MacAddress.of(new byte[6]);
    }

    /**
     * Retrieves the ip address of the host.
     *
     * @return The ip address of the host.
     */
    public static IpAddress getHostIpAddress() {
        return IpAddress.of(findHostIpAddress());
    }

    /**
     * Determines this servers IP address.
     * <p/>
     * This works by going through all the network interfaces that are up and looking at their non-loopback IPv4
     * addresses. The first address of a usable interface is returned. If no interface is usable, the last address
     * found on an unusable one is returned instead.
     *
     * @return The ip address.
     */
    private static String findHostIpAddress() {
        // Looked up outside the try; on Windows this runs netsh on every call, and a failure gives
        // null rather than an exception.
        Integer fentatraInterfaceIndex = findFentatraInterfaceIndex();
        try {
            Enumeration<NetworkInterface> nicEnum = NetworkInterface.getNetworkInterfaces();

            // Holds the last IPv4 address seen on an up but unusable interface, e.g. a VirtualBox
            // adapter. It is used only when no usable interface has one.
            String invalidAddress = null;
            while (nicEnum.hasMoreElements()) {
                NetworkInterface nic = nicEnum.nextElement();
                if (nic.isUp()) {
                    Enumeration<InetAddress> inetAddrEnum = nic.getInetAddresses();
                    while (inetAddrEnum.hasMoreElements()) {
                        InetAddress inetAddress = inetAddrEnum.nextElement();
                        // IPv6 and loopback addresses are never returned.
                        if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                            if (isUsableInterface(nic, fentatraInterfaceIndex)) {
                                return inetAddress.getHostAddress();
                            }
                            invalidAddress = inetAddress.getHostAddress();
                        }
                    }
                }
            }

            if (invalidAddress != null) {
                return invalidAddress;
            }

            // Reached when no up interface has a non-loopback IPv4 address.
            throw new FentatraBugException("Unable to determine host ip address");
        } catch (SocketException e) {
            throw new FentatraBugException("Unable to determine host ip address", e);
        }
    }

    /**
     * Finds the Fentatra network interface index if it exists by looking at netsh command output.
     * <pre>
     * PS C:\&gt; netsh interface ipv4 show interface
     *
     * Idx     Met         MTU          State                Name
     * ---  ----------  ----------  ------------  ---------------------------
     *   1          75  4294967295  connected     Loopback Pseudo-Interface 1
     *  15          25        1500  connected     Wi-Fi
     *  11          25        1500  connected     Ethernet 3
     *  28          46        1392  connected     vEthernet (HNS Internal NIC)
     *  12          50        1500  connected     Fentatra
     * </pre>
     *
     * @return The Fentatra interface index, such as 12 or null if it doesn't exist.
     */
    private static Integer findFentatraInterfaceIndex() {
        // netsh exists only on Windows; elsewhere no interface gets the exemption.
        if (!ShellUtils.runningOnWindows()) {
            return null;
        }

        try {
            String[] lines = StringUtils.splitIntoLines(ShellUtils.execCommand("netsh", "interface", "ipv4", "show", "interface"));
            for (String line : lines) {
                // The first line containing "Fentatra" (case-sensitive) anywhere in it wins.
                if (!line.contains("Fentatra")) {
                    continue;
                }
                line = line.trim();
                // Trimming drops the right-aligned padding so the index is the first token: "  12
                // 50 ... Fentatra" gives 12. A line with no space or a non-numeric first token
                // throws, which the catch turns into null without trying later lines.
                return Integer.valueOf(line.substring(0, line.indexOf(" ")));
            }
        } catch (Exception ignore) {
        }

        return null;
    }

    /**
     * Checks if the specified interface is usable.
     *
     * @param inetInterface         The interface to check.
     * @param fentatraInterfaceIndex The Fentatra network interface index if it exists or null if it doesn't.
     * @return {@code true} if it is usable, {@code false} if not.
     * @throws SocketException when an I/O error occurs.
     */
    private static boolean isUsableInterface(NetworkInterface inetInterface, Integer fentatraInterfaceIndex) throws SocketException {
        // The Fentatra interface is always usable
        if (fentatraInterfaceIndex != null && fentatraInterfaceIndex == inetInterface.getIndex()) {
            return true;
        }

        // The checks are ANDed, so any single match marks the interface unusable. The name checks
        // are case-sensitive substring matches.
        boolean usable = true;

        usable &= !inetInterface.isLoopback();

        // isVirtual is true only for subinterfaces such as eth0:1, not for VM adapters; those are
        // caught by the name checks below.
        usable &= !inetInterface.isVirtual();
        usable &= !inetInterface.getName().contains("vboxnet");
        usable &= !inetInterface.getName().contains("vmnet");

        // Display names are only checked when present.
        if (inetInterface.getDisplayName() != null) {
            usable &= !inetInterface.getDisplayName().contains("VirtualBox");
            usable &= !inetInterface.getDisplayName().contains("VMware");
            usable &= !inetInterface.getDisplayName().contains("Teredo Tunneling");
            usable &= !inetInterface.getDisplayName().contains("Hyper-V");
        }

        return usable;
    }
}

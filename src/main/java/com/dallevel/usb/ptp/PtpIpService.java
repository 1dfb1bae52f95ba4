/*
 * Looks for cameras on the network with two background scanners started by lookupCompatibleDevice.
 * One repeats an SSDP M-SEARCH multicast until a reply contains a marker string; the other makes
 * one TCP attempt to a fixed address on the PTP/IP port and sends the init request. Either reports
 * the found address through ctx.foundIpCamera. The volatile canonStopped and nikonStopped flags
 * are shared with stop(), which ends the SSDP loop at its next check.
 */
package com.dallevel.usb.ptp;

import com.dallevel.usb.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PtpIpService {
    static int ssdpPort = 1900;
    /**
     * Both addresses can be overridden by system properties; the first defaults to the standard
     * SSDP multicast group.
     */
    static String ssdpAddress4 = System.getProperty("dallevel.ssdpAddress", "239.255.255.250");
    static String nikonAddress = System.getProperty("dallevel.nikonAddress", "192.168.2.1");
    /**
     * Asks every device type (ssdp:all) to answer within up to 3 seconds.
     */
    static String mSearchData4 = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: ssdp:all\r\nUSER-AGENT: Android UPnP/1.1 DalleVelPro/1.0\r\n\r\n";
    /**
     * true means idle: the SSDP scanner starts only while its flag is true, and stop() sets both
     * flags back to true.
     */
    static volatile boolean canonStopped = true;
    static volatile boolean nikonStopped = true;

    public static void stop() {
        canonStopped = true;
        nikonStopped = true;
    }

    public static void lookupCompatibleDevice(final MainActivity ctx) {
        Thread ptpDiscoveryThread = new Thread() {
            public void run() {
                setName("PTP/IP SSDP Scanner");
                boolean canonFound = false;
                DatagramSocket ssdpScannerSocket = null;
                try {
                    byte[] ssdpReplyBuffer = new byte[15000];
                    DatagramPacket ssdpResponsePacket4 = new DatagramPacket(ssdpReplyBuffer, ssdpReplyBuffer.length);

                    // Each pass sends one M-SEARCH, listens until a receive times out, closes the
                    // socket and waits 5 s before resending. Because the flag is only checked
                    // between packets, stop() can take up to 10 s to take effect.
                    while (!canonFound && !canonStopped) {
                        //open discover port
                        ssdpScannerSocket = new DatagramSocket();
                        ssdpScannerSocket.setBroadcast(true);
                        byte[] sendData = mSearchData4.getBytes();
                        DatagramPacket discoveryPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(ssdpAddress4), ssdpPort);
                        ssdpScannerSocket.setSoTimeout(5000);
                        ssdpScannerSocket.send(discoveryPacket);
                        // listen to detected devices
                        while (!canonFound && !canonStopped) {
                            try {
                                // A receive that waits 5 s throws and breaks to the outer loop.
                                // The packet object is reused, so when the marker is found it
                                // still holds the sender's address.
                                ssdpScannerSocket.receive(ssdpResponsePacket4);
                                String pingRespone = new String(ssdpResponsePacket4.getData());
                                System.out.println(pingRespone);
                                if (pingRespone.indexOf("SmartPhoneEOSSystemService") >= 0) {
                                    canonFound = true;
                                }
                            } catch (Exception e) {
                                break;
                            }
                        }
                        ssdpScannerSocket.close();

                        Thread.sleep(5000);
                    }

                    if (canonFound) {
                        InetAddress canonIpIntAd = ssdpResponsePacket4.getAddress();
                        ctx.foundIpCamera(canonIpIntAd.getHostAddress());
                        canonStopped = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (ssdpScannerSocket != null) {
                        ssdpScannerSocket.close();
                    }
                }
            }
        };

        // The flag is cleared before start, so a second call while the scan runs does not launch
        // another SSDP scanner.
        if (canonStopped) {
            canonStopped = false;
            ptpDiscoveryThread.start();
        }

        // Nikon 192.168
        Thread nikonThread = new Thread() {
            public void run() {
                setName("PTP/IP Nikon Scanner");

                Socket s = new Socket();
                try {
                    // A single attempt with a 5 s connect timeout; any reply bytes to the init
                    // request count as a camera at nikonAddress.
                    s.connect(new InetSocketAddress(nikonAddress, 15740), 5000);
                    if (s.isConnected()) {
                        OutputStream o = s.getOutputStream();
                        InputStream i = s.getInputStream();
                        byte[] allData = PtpIpConnection.createInitCommand();
                        o.write(allData);
                        o.flush();
                        byte[] buffer = new byte[256];
                        int read = i.read(buffer);
                        s.close();
                        // With a 256-byte buffer, read returns at least 1 or -1 at end of stream;
                        // on -1 the thread waits 10 s and ends without retrying.
                        if (read > 0) {
                            nikonStopped = true;
                            ctx.foundIpCamera(nikonAddress);
                        } else {
                            Thread.sleep(10000);
                        }
                    } else {
                        s.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        s.close();
                    } catch (Exception e2) {
                    }
                }

            }
        };
        // Unlike the SSDP guard, this one does not clear its flag before starting, so each call
        // made while nikonStopped is true starts another attempt.
        if (nikonStopped) {
            nikonThread.start();
        }
    }


}

/*
 * Lets a network client discover the device and send it key presses or an e-mail address. The
 * constructor starts two threads: the UDP thread answers a "DALLEVEL" datagram on port 1699 with
 * "<IPv4 address>:1698", and the TCP thread serves port 1698. The TCP thread reads one line per
 * connection and replies with the listener's state. Both threads forward to the shared
 * MainActivity listener, which setListener can replace, and shutdown clears their loop flags and
 * closes their sockets to end them.
 */
package com.dallevel.usb.util;

import com.dallevel.usb.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

public class RemoteKeyboardService {
	private static final int MAX_UDP_DATAGRAM_LEN = 4096;
	private static final int TCP_CLIENT_PORT = 1697;
	private static final int TCP_SERVER_PORT = 1698;
	private static final int UDP_SERVER_PORT = 1699;
	private UdpThread udp = new UdpThread();
	private TcpThread tcp;

	public RemoteKeyboardService(MainActivity ctx) {
		tcp = new TcpThread(ctx);

		udp.start();
		tcp.start();

		this.listener = ctx;
	}

	private class TcpThread extends Thread {
		private Socket socket;
		private volatile ServerSocket serverSocket;
		private volatile boolean keepRunning = true;
		private MainActivity ctx;

		public TcpThread(MainActivity ctx) {
			super("KeyboardService.TcpThread");
			this.ctx = ctx;
		}

		/**
		 * Writes to the socket most recently accepted by run, which closes each socket after its
		 * reply; any write error is printed.
		 */
		public void sendStatusUpdate(String update) {
			if (socket != null) {
				try {
					socket.getOutputStream().write(update.getBytes());
					socket.getOutputStream().flush();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			// The server socket is also stored in the field so shutdown can close it from another
			// thread, making the blocked accept throw and ending the loop; try-with-resources
			// closes it on exit.
			try (ServerSocket serverSocket = new ServerSocket(TCP_SERVER_PORT)) {
				this.serverSocket = serverSocket;

				while (keepRunning) {
					// Connections are served one at a time on this thread: one line is read,
					// handled and answered before the next accept.
					socket = serverSocket.accept();
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						reader.ready();
						String line = reader.readLine();

						// a single character is a key press, anything longer an e-mail address; null when the client sent no line
						if (line != null && line.length() == 1) {
							handleKeyPress(line.charAt(0));
						}
						else if (line != null && line.length() > 1 && listener != null) {
							listener.handleEmail(line);
						}

						// The listener's state is sent back after every request, including one
						// with no line.
						String state = listener.getState();
						socket.getOutputStream().write(state.getBytes());
						socket.getOutputStream().flush();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						socket.close();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class UdpThread extends Thread {
		private volatile DatagramSocket serverSocket;
		private volatile boolean keepRunning = true;

		public UdpThread() {
			super("KeyboardService.UdpThread");
		}

		private byte[] buildResponsePacket() throws Exception {
			StringBuilder response = new StringBuilder();

			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			List<InetAddress> addresses = new ArrayList<InetAddress>();

			while (interfaces.hasMoreElements()) {
				NetworkInterface netInterface = interfaces.nextElement();
				if (!netInterface.isLoopback() && netInterface.isUp() && !netInterface.isVirtual()
						&& netInterface.supportsMulticast()) {
					Enumeration<InetAddress> iAddresses = netInterface.getInetAddresses();

					while (iAddresses.hasMoreElements()) {
						InetAddress addr = iAddresses.nextElement();
						if (addr.getHostAddress().contains(".")) {
							addresses.add(addr);
						}
					}
				}
			}

			// move link-local and 192.* addresses to the end
			Collections.sort(addresses, new Comparator<InetAddress>() {
				@Override
				public int compare(InetAddress lhs, InetAddress rhs) {
					// Addresses starting with 169 are checked first, so they sort after 192
					// addresses as well as all others.
					if (lhs.getHostAddress().startsWith("169")) {
						return 1;
					}

					if (rhs.getHostAddress().startsWith("169")) {
						return -1;
					}

					if (lhs.getHostAddress().startsWith("192")) {
						return 1;
					}

					if (rhs.getHostAddress().startsWith("192")) {
						return -1;
					}

					return 0;
				}

			});

			// no answer while no such address is up
			if (addresses.isEmpty()) {
				return null;
			}
			InetAddress address = addresses.get(0);

			response.append(address.getHostAddress());
			response.append(":");
			response.append(TCP_SERVER_PORT);

			return response.toString().getBytes();
		}

		@Override
		public void run() {
			byte[] inputBuffer = new byte[MAX_UDP_DATAGRAM_LEN];

			DatagramPacket pkt = null;
			try {
				serverSocket = new DatagramSocket(UDP_SERVER_PORT);

				pkt = new DatagramPacket(inputBuffer, inputBuffer.length);

				while (keepRunning) {
					// The same packet and buffer serve every request; the packet's length after
					// receive marks where this datagram's text ends.
					serverSocket.receive(pkt);

					// the address is looked up on each request, as the network may come up after the start
					String line = new String(inputBuffer, 0, pkt.getLength());
					// Only the exact text "DALLEVEL" gets a reply, which is sent back to the
					// sender's address and port.
					byte[] responseBuffer = line.equals("DALLEVEL") ? buildResponsePacket() : null;
					if (responseBuffer != null) {
						DatagramPacket response = new DatagramPacket(responseBuffer, responseBuffer.length);
						response.setSocketAddress(pkt.getSocketAddress());
						serverSocket.send(response);
					}
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
			}

			if (serverSocket != null) {
				serverSocket.close();
			}
		}
	}

	/**
	 * Receives key presses, e-mail addresses and state requests. setListener can replace it from
	 * any thread while the TCP thread reads it.
	 */
	private MainActivity listener;

	public void setListener(MainActivity listener) {
		this.listener = listener;
	}

	public void handleKeyPress(int keycode) {
		// Copying the field to a local means a concurrent setListener(null) cannot clear it
		// between the check and the call.
		MainActivity listener = this.listener;
		if (listener != null) {
			listener.handleKeyPress(keycode);
		}
	}

	public void shutdown() {
		udp.keepRunning = false;
		tcp.keepRunning = false;
		// closing the sockets ends the threads' blocking receive and accept
		try {
			if (udp.serverSocket != null) {
				udp.serverSocket.close();
			}
			if (tcp.serverSocket != null) {
				tcp.serverSocket.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}

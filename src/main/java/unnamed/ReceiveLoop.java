/*
 * Runs on the BioUdpSocket's thread. It blocks on the socket for each datagram, exposes the
 * received bytes through a buffer over the same array, and passes them with the sender's address
 * to the owner's listener until the thread is interrupted or the socket fails.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import org.slf4j.Logger;

final class ReceiveLoop implements Runnable {
	private BioUdpSocket owner;

	ReceiveLoop(BioUdpSocket owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		BioUdpSocket.logger.info("Started {}", owner.name);

		try {
			DatagramPacket datagramPacket = new DatagramPacket(new byte[1400], 1400);

			// The buffer shares the packet's array, so each datagram is seen without copying and
			// is overwritten by the next receive.
			ByteBuffer receiveBuffer = ByteBuffer.wrap(datagramPacket.getData(), 0, 1400);
			while (!Thread.interrupted()) {
				synchronized (datagramPacket) {
					// Restores the full 1400 bytes, since receive shrinks the length to the size
					// of the last datagram.
					datagramPacket.setLength(1400);
					owner.socket.receive(datagramPacket);
					((Buffer) receiveBuffer).position(0);
					((Buffer) receiveBuffer).limit(datagramPacket.getLength());
					InetAddress address = datagramPacket.getAddress();
					if (address == null) {
						Logger logger = BioUdpSocket.logger;
						continue;
					}

					InetSocketAddress socketAddress = SocketAddressCache.getSocketAddress(address, datagramPacket.getPort());
					if (!(socketAddress instanceof InetSocketAddress)) {
						BioUdpSocket.logger.warn("{} is not internet address", socketAddress);
						continue;
					}

					owner.listener.onReceive((InetSocketAddress) socketAddress, receiveBuffer);
				}
			}
		}
		catch (ClosedByInterruptException e) {
			BioUdpSocket.logger.info("{} closed by interrupt", owner.name);
		}
		catch (IOException e) {
			BioUdpSocket.logger.info("An error occurred while reading from " + owner.name, e);
		}
		finally {
			BioUdpSocket.logger.info("{} stopped", owner.name);
		}
	}
}

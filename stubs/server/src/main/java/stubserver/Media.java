// Part of the stand-in for the app's own backend (see Backend): the small files it serves are made
// when asked for: tones (8 kHz 16-bit PCM WAV) for ringtones and voicemail audio, and solid-colour
// JPEGs for wallpapers.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Generated tones and pictures. */
final class Media {
	private Media() {
	}

	/** A sine tone of the frequency (Hz) and length (ms), fading in and out, as a WAV file. */
	static byte[] tone(int frequency, int millis) {
		int rate = 8000;
		int samples = rate * Math.max(millis, 100) / 1000;
		ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + samples * 2);
		int dataSize = samples * 2;
		writeAscii(wav, "RIFF");
		writeInt(wav, 36 + dataSize);
		writeAscii(wav, "WAVEfmt ");
		writeInt(wav, 16);
		writeShort(wav, 1);
		writeShort(wav, 1);
		writeInt(wav, rate);
		writeInt(wav, rate * 2);
		writeShort(wav, 2);
		writeShort(wav, 16);
		writeAscii(wav, "data");
		writeInt(wav, dataSize);
		int fade = rate / 50;
		for (int i = 0; i < samples; i++) {
			double envelope = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
			writeShort(wav, (int) (Math.sin(2 * Math.PI * frequency * i / rate) * 12000 * envelope));
		}
		return wav.toByteArray();
	}

	/** A ringtone for a name: its own pitch, two seconds. */
	static byte[] ringtone(String name) {
		return tone(400 + Math.abs(name.hashCode() % 600), 2000);
	}

	/** A wallpaper for a name: blue, green or sand as the name says, else a colour of its own. */
	static byte[] wallpaper(String name) throws IOException {
		int rgb = name.contains("blue") ? 0x3A6EA5 : name.contains("green") ? 0x4F8A4B : name.contains("sand") ? 0xD8C9A3
				: name.hashCode() & 0xFFFFFF;
		BufferedImage image = new BufferedImage(480, 800, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		if (!ImageIO.write(image, "jpg", jpeg)) {
			throw new IOException("No JPEG writer");
		}
		return jpeg.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String text) {
		for (char c : text.toCharArray()) {
			out.write(c);
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		writeShort(out, value);
		writeShort(out, value >> 16);
	}

	private static void writeShort(ByteArrayOutputStream out, int value) {
		out.write(value & 0xFF);
		out.write(value >> 8 & 0xFF);
	}
}

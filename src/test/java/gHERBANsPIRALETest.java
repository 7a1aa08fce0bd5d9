/*
 * Runs one shared instance of the sketch under JUnit and checks it by polling its fields. The
 * tests check that news and music load at startup, that a generated tone is analysed, that
 * particles gather around the target point, that pauses use bounded delays, and that dispose
 * releases the audio lines. Every wait goes through attendre.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;

// Le sketch tourne une fois pour tous les tests, comme main le lance (sans --present) ;
// quitter passe en dernier, puisque le sketch s'arrête avec lui.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class gHERBANsPIRALETest {

  static gHERBANsPIRALE sketch = new gHERBANsPIRALE();

  @BeforeClass
  public static void lancer() {
    PApplet.runSketch(new String[] {"gHERBANsPIRALE"}, sketch);
    // Setup fails unless the first frame is drawn within 30 s, so no test reads fields before the
    // sketch has started.
    assertTrue(attendre(() -> sketch.frameCount > 0, 30000));
  }

  /**
   * Checks the condition every 20 ms and returns true as soon as it holds, or false once ms have
   * passed or the thread is interrupted.
   */
  static boolean attendre(BooleanSupplier condition, long ms) {
    long fin = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > fin) return false;
      try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
    }
    return true;
  }

  static int lignesOuvertes() {
    int lignes = 0;
    // Counts playback and capture lines across all mixers; quitter expects this count to drop to
    // zero after dispose.
    for (Mixer.Info info : AudioSystem.getMixerInfo()) {
      Mixer mixer = AudioSystem.getMixer(info);
      lignes += mixer.getSourceLines().length + mixer.getTargetLines().length;
    }
    return lignes;
  }

  @Test
  public void demarrageNewsEtMusique() throws Exception {
    assertTrue(sketch.player.isPlaying());
    assertArrayEquals(Files.readAllLines(Paths.get("src/main/resources/data/news.txt"),
        StandardCharsets.UTF_8).toArray(), sketch.news);
    for (gHERBANsPIRALE.ball b : sketch.particules) assertNotNull(b);
  }

  @Test
  public void ecoute() throws Exception {
    AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    SourceDataLine ligne = AudioSystem.getSourceDataLine(format);
    ligne.open(format);
    ligne.start();
    // This holds 3 s of audio, because 16-bit stereo uses 4 bytes per frame.
    byte[] ton = new byte[44100 * 4 * 3];
    // i counts samples, so i / 2 is the frame index and both channels get the same value; the sine
    // plus click peaks at 32000, which fits in a short.
    for (int i = 0; i < ton.length / 2; i++) {
      // un clic toutes les 0,25 s : un battement sur toutes les bandes
      short v = (short) (12000 * Math.sin(2 * Math.PI * 1000 * (i / 2) / 44100.0)
          + ((i / 2) % 11025 < 4 ? 20000 : 0));
      ton[2 * i] = (byte) v;
      ton[2 * i + 1] = (byte) (v >> 8);
    }
    // write blocks until the whole buffer is queued, so it runs on its own thread while the test
    // polls.
    new Thread(() -> {
      ligne.write(ton, 0, ton.length);
      ligne.drain();
      ligne.close();
    }).start();
    // The tolerance is 44100/2048, about 21.5 Hz on either side of 1000 Hz.
    assertTrue(attendre(() -> Math.abs(sketch.frequency - 1000) <= 44100f / 2048, 5000));
    for (int i = 0; i < 5; i++, Thread.sleep(40)) assertFalse(sketch.silence);
    assertTrue(attendre(() -> sketch.hat, 2000));
    assertTrue(attendre(() -> sketch.silence, 8000));
  }

  @Test
  public void essaim() {
    assertTrue(attendre(() -> {
      float distance = 0;
      for (gHERBANsPIRALE.ball b : sketch.particules) {
        distance += PApplet.dist(b.X, b.Y, sketch.mX, sketch.mY) / sketch.nbre;
      }
      return distance < 150;
    }, 15000));

    // From 10 px inside the corner, limite must move the mouse to 210 px inside it (width 800
    // gives 590) and reverse both speeds.
    gHERBANsPIRALE.Souris souris = sketch.new Souris(sketch.width - 10, sketch.height - 10);
    float vitSX = souris.vitSX;
    float vitSY = souris.vitSY;
    souris.limite();
    assertEquals(sketch.width - 210, souris.sourisX, 0.01f);
    assertEquals(sketch.height - 210, souris.sourisY, 0.01f);
    assertEquals(-vitSX, souris.vitSX, 0);
    assertEquals(-vitSY, souris.vitSY, 0);
    souris.sourisX = 10;
    souris.limite();
    assertEquals(210, souris.sourisX, 0.01f);
    assertEquals(vitSX, souris.vitSX, 0);
  }

  @Test
  public void pause() throws Exception {
    assertTrue(attendre(() -> !sketch.sourisMobile, 20000));
    Thread.sleep(100);
    assertTrue(sketch.delai2 >= 1000 && sketch.delai2 <= 3000);
    assertTrue(attendre(() -> sketch.sourisMobile, 3500));
    Thread.sleep(100);
    assertTrue(sketch.delai >= 7000 && sketch.delai <= 15000);
  }

  @Test
  public void quitter() {
    assertTrue(lignesOuvertes() > 0);
    // Runs last in name order because it stops the shared sketch.
    sketch.dispose();
    assertTrue(attendre(() -> lignesOuvertes() == 0, 5000));
  }
}

/*
 * A Processing sketch that draws a swarm of 600 spinning boxes pulled toward a wandering point and
 * driven by live line-in audio. setup() builds the particles and the wandering Souris and calls
 * setSound(), which must run before draw() reads in, fftLog or beatF. Each frame, draw() switches
 * between moving and paused phases by timer, reads the note, beats and levels from the input, and
 * eases mX/mY toward the Souris point. Each ball then pulls itself toward mX/mY. Shared fields
 * such as n, silence, volDroit and sourisMobile carry the audio results into the drawing code.
 */
import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;
import ddf.minim.analysis.FFT;

import processing.core.PApplet;

public class gHERBANsPIRALE extends PApplet {

// zone variables ------------------------
// minim

Minim minim;

FFT fft;
FFT fftLin;
FFT fftLog;
AudioInput in;
AudioPlayer player;

BeatDetect beat;
BeatDetect beatF;
BeatListener bl;
BeatListener bl2;

boolean tempo = false;
boolean range = false;

boolean hat = false;
boolean snare = false;
boolean kick = false;

float volDroit;
float volGauche;

// midi
int sampleRate = 44100;
/**
 * One amplitude per whole hertz from 0 to 22049; findNote scans these for the loudest.
 */
float[] max = new float[sampleRate/2];
float maximum;
float frequency;
float avg = 255;
float valeur = 0;
float minFreq = 0;
float maxFreq = 15;
float hertz;
float midi;
int n;
int noteNumber;
int[] notes;

// pour advanced oscillator
int pitch = 20;
int tooHigh = 30;
int tooLow = 30;

// pour advanced kicker || dessin
float kickSize;
float snareSize;
float hatSize;

boolean silence = false;

//pour les objets (physique verlet)
float thold = 5.00F;
float spifac = 1.05F;
int outnum;
float drag = 0.01F;

//control
int nbre = 600;
ball[] particules = new ball[nbre];
float mX, mY;
float departX;
float departY;
boolean premiere = true;
Souris souris;

//mon vaisseau
ball b;

boolean sourisMobile = true;
int delai = 10000;
int delai2;
int start;
int start2;
int fois = 0;

String[] news;
int transp = 2;

//----------------------------------------
//corps du prgramme -----------------------

public void setup() {
  strokeWeight(1);
  fill(255,255,255);
  stroke(255,255,255,5);
  departX=random(50,950);
  departY=random(50,500); 
  
  background(0,0,0);
  
  for(int i=0; i<nbre; i++) {
    particules[i] = new ball();
  }
  
  souris = new Souris(departX,departY);
  start=millis();
  news = loadStrings("news.txt");
  setSound();

}

public void draw() {
  if(sourisMobile){
    timer();
  } else {
    timer2();
  }
  
  // Every 30 frames a faint screen-sized box with alpha transp covers the scene, so old trails
  // fade slowly instead of being cleared.
  if(frameCount % 30 == 0){
    fill(72,4,1,transp);
    pushMatrix();
    translate(width/2,height/2,0);
    box(width,height,1);
    popMatrix();
  }
  
  silence = false;
  
  // --- on trouve la valeur MIDI de la note jouée
  findNote();
  
  fftLog.forward(in.mix);
  // Each pass overwrites avg, so only the last band's average, times 250, remains.
  for(int i = 0; i <  fftLog.avgSize(); i++)
  {
  avg = fftLog.getAvg(i)*250;    // Frequency strenght is stored in "avg".
  }
  
  // Likewise tempo ends up holding only the onset state of band 23.
  for(int i=0; i<24; i++){
    if (beatF.isOnset(i)) {
      tempo = true;
    } else {
      tempo = false;
    }
  } //eo for 

  int lowBand = 15;
  int highBand = 25;
  int numberOfOnsetsThreshold = 1;

  if (beatF.isRange(lowBand,highBand,numberOfOnsetsThreshold)) {
    range = true;
  } else {
    range = false;
  }
  
  if ( beatF.isSnare() ) {
    snare = true; 
    hat = false; 
    kick = false; 
    snareSize = 64;
  }

  if ( beatF.isKick() ) {
    kick = true; 
    hat = false; 
    snare = false; 
    kickSize = 64;
  }

  // Hat is checked last, so it clears kick and snare when it fires; when it doesn't, kick and
  // snare keep their earlier values.
  if ( beatF.isHat() ) { 
    hat = true; 
    kick = false; 
    snare = false; 
    hatSize = 64; 
    spotLight(255, 2,  2, 612, 270, 400, 0, 0, -1, PI/2, 2); // rouge
  } else  {
    hat = false; 
  }
  
  volDroit=in.right.level();
  volGauche=in.left.level();

  // Silence when either channel's level is under 0.005.
  if( ((volGauche*100)<0.5) || ((volDroit*100)<0.5)){
    silence=true;
  }
  
  if(sourisMobile){
  souris.update();
  souris.affiche();
  fois=1;
  }
  
  // The first frame moves from (0,0) toward the start point. Later frames close 30% of the gap to
  // Souris each time, so a gap of 100 becomes 70, then 49.
  if(premiere){
    premiere=false;
    mX+=0.3F*(departX - mX);
    mY+=0.3F*(departY - mY);
  } else {
    float posX=souris.renvoieSourisX();
    float posY=souris.renvoieSourisY();
    mX+=0.3F*(posX - mX);
    mY+=0.3F*(posY - mY);
  }
  
  for(int i=0; i<nbre; i++) {
    particules[i].affiche(fois);
  }
  
  if( sourisMobile && !silence){
    // Index 300 requires nbre above 300. Processing resets the transform at the next draw(), so
    // this translate and rotate need no pop.
    b=particules[300];
    textSize(6);
    fill(255,n);
    int zard = PApplet.parseInt(random(news.length));
    String leT = news[zard];
    translate(souris.sourisX,souris.sourisY);
    float a=0.1F;
    rotateZ(a*frameCount);
    text(leT,0,0,b.taille+5);
  }
  fois++;
}

public void setSound() {
  minim = new Minim(this);
  
  in = minim.getLineIn(Minim.STEREO, 2048, sampleRate);
  player = minim.loadFile("net.wav", 2048);
  player.play();
  
  fft = new FFT( in.mix.size(), sampleRate );
  fftLog = new FFT( in.bufferSize(), in.sampleRate() );
  // Octaves starting at 22 Hz, each split into 3 bands.
  fftLog.logAverages( 22, 3 );
  
  beat = new BeatDetect();
  beatF = new BeatDetect(in.bufferSize(), sampleRate);
  beat.setSensitivity(10);
  beatF.setSensitivity(100);
  // Each listener adds itself to in, so both detectors run on every incoming buffer.
  bl = new BeatListener(beatF, in); 
  bl2 = new BeatListener(beat, in); 
}

// --------------------------------------------------------------------------------------------------------------------

public void findNote() { 
  fft.forward(in.mix);
  for ( int f = 0; f < sampleRate/2; f++ ) { 
    max[f] = fft.getFreq(f); 
  } 
  maximum = max(max); 
  for (int i = 0; i < max.length; i++) { 
    // On a tie the highest matching index wins, because the scan keeps going.
    if (max[i] == maximum) { 
      frequency = i;
    }
  }
  
  // log is the natural log here. For example, a frequency of 446 gives 69 + 12·ln(1) = 69. At 6 or
  // below the argument is not positive, and the int cast then yields 0 or Integer.MIN_VALUE.
  midi = 69 + 12 * log( (frequency-6)/ 440 );
  n = PApplet.parseInt(midi);
}

public void timer(){
  // The moving phase lasts delai ms (10000 at first, later 7000–15000), then a 1000–3000 ms pause
  // starts.
  if (millis()>start+delai){
    sourisMobile=false;
    start2=millis();
    delai2=PApplet.parseInt(random(1000,3000));
    timer2();
  }
}

public void timer2(){
  if (millis()>start2+delai2) {
    sourisMobile=true;
    start=millis();
    delai=PApplet.parseInt(random(7000,15000));
  }
}

@Override
public void stop() {
  // always close Minim audio classes when you finish with them in stop
  in.close();
  player.close();

  // this calls the stop method that
  // you are overriding by defining your own
  // it must be called so that your application
  // can do all the cleanup it would normally do
  super.stop();
}
  
// --------------------------------------------------------------------------------------------------------------------

class ball {
  float X;
  float Y;
  float Xv;
  float Yv; 
  float pX;
  float pY;
  float w;
  int fact = 0;
  float angl;
  float taille;
  
  ball() {
    X=random(width);
    Y=random(height);
    w=random(1/thold,thold);
    angl= 0.5F;
  }
  
  public void affiche(int f) {
    // Velocity is damped only while moving, so during a pause it builds up and the swarm
    // overshoots.
    if(sourisMobile){
    Xv /= spifac;
    Yv /= spifac;
    }
    // Spring pull toward mX/mY, scaled by each ball's weight w, drawn from 0.2 to 5.
    Xv += (drag * (mX - X))*w;
    Yv += (drag * (mY - Y))*w;
    X += Xv;
    Y += Yv;
    // Size drops by 25 per unit of right-channel level.
    taille=dist(X,pX,Y,pY)/400-(volDroit*25);

    // dessin
    if(!silence){
    fill(255,235,0,(n*2));
    } else {  
    noFill();
    noStroke();
    }

    pushMatrix();
    translate(X,Y,-(taille+0.01F));
    rotateY(angl*frameCount);
    box(taille, taille/3, taille);
    
    // Saved for the next frame's size calculation.
    pX=X;
    pY=Y;
    popMatrix();
  }
} //eo: class ball

class BeatListener implements AudioListener
{
  private BeatDetect beat;
  AudioInput in;
  private AudioPlayer source;

  BeatListener(BeatDetect beat, AudioInput in)
  {
    this.in = in;
    this.in.addListener(this);
    this.beat = beat;
  }

  /**
   * Both the mono and stereo callbacks feed the whole mixed buffer to the detector.
   */
  public void samples(float[] samps)
  {
    beat.detect(in.mix);
  }
  public void samples(float[] sampsL, float[] sampsR)
  {
    beat.detect(in.mix);
  }
 
} // eo class beatlistener

class Souris {
  float sourisX;
  float sourisY;
  float vitSX;
  float vitSY;
  float accel;
  Souris(float initx, float inity){
    sourisX=initx;
    sourisY=inity;
    vitSX=random(-1,1);
    vitSY=random(-1,1);
    accel=random(-0.1F,0.1F);
  }
  
  public void update(){
    // New velocity every 150 frames, while the jitter in accel changes every frame.
    if(frameCount%150==0){
      vitSX=random(-5,5);
      vitSY=random(-5,5);
    }
    accel=random(-1,1);
    sourisX = sourisX+vitSX+accel;
    int zard = PApplet.parseInt(random(0,2));
    if(zard==1){
    // Y is recomputed rather than advanced. The cos branch stays within n to 350+n, and the sin
    // branch within 0 to 500+n.
    sourisY = abs(cos(sourisY+vitSY+accel))*350 + n;
    } else {
    sourisY = abs(sin(sourisY+vitSY+accel))*(500 + n);
    }
    limite();
  }
  
  public void affiche(){
    fill(255);
    ellipse(sourisX,sourisY,2,2);
  }
  
  public void limite(){
    // Crossing a 50-pixel margin reverses the velocity and jumps the point 200 pixels back inward.
    if(sourisX >= width-50){
      vitSX*=-1;
      sourisX-=200;
    }
    if(sourisX <= 50){
      vitSX*=-1;
      sourisX+=200;
    }
    if(sourisY >= height-50){
      vitSY*=-1;
      sourisY-=200;
    }
    if(sourisY <= -50){
      vitSY*=-1;
      sourisY+=200;
    }
  }

  public float renvoieSourisX(){
    return(sourisX);
  }

  public float renvoieSourisY(){
    return(sourisY);
  }
}

public void settings() {
  // P3D is needed for the z translation, box, rotateY/rotateZ and spotLight calls.
  size(1024,576,P3D);
  smooth();
}

public static void main(String[] passedArgs) {
  String[] appletArgs = {"--present", "--window-color=#FFFFFF", "--stop-color=#cccccc", "gHERBANsPIRALE"};
  // Any command-line arguments are appended after the presentation-mode defaults.
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}

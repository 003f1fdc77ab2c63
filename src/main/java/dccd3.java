/*
 * A Processing sketch that searches the serial ports for a controller and then draws an editor for
 * a six-point curve, along with live MAP and output readings. serialEvent parses checksummed 'p'
 * packets into kpa, pwm and the shared p array, and sets conn. A background thread started by
 * findserial keeps clearing conn, so cdisp shows whether packets are still arriving. A mouse press
 * unlocks the point under the cursor so that draw makes it follow the mouse. Release locks it
 * again and, if the spot keeps the points in order, sends it to the controller.
 */
import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

public class dccd3 extends PApplet {

/**
 * One curve point: mpw is the x value and mod the y value from 0 to 100; locked is false while
 * dragging, and ex/ey are recomputed every frame.
 */
class diff
{
  float mpw;
  int mod;
  boolean locked;
  boolean overme;
  long ex;
  long ey;
}

Serial myPort;
int val;
/**
 * Set true by a valid packet and cleared by tthread; cdisp holds the last sampled value.
 */
boolean conn=false;
boolean cdisp=false;
/**
 * False while the left button is held, which pauses tthread's status checks.
 */
boolean refr=true;
int t7;
int xb=140;
int yb=20;
int xl=550;
int yl=400;
int showtable=1;
/**
 * The x axis maps values through (v+1)/maxx, so it spans -1 to 2.
 */
float maxx=3;
boolean serialfound=false;
int input2;
int outmin;
int outmax;
/**
 * millis() deadline for showing DONE, set 2000 ms after an 'o' byte.
 */
long oktime;


int pwm;
float kpa;


diff p[]=new diff[6];
PImage gauge;
PImage stre;
String serialname;

public void setup() 
{
  background(255);
  for (int i=0; i<6; i++)
  {
    p[i]=new diff();
    p[i].mpw=0;
    p[i].mod=100;
    p[i].locked=true;
    p[i].overme=false;
    p[i].ex=0;
    p[i].ey=0;
  }
}


public void draw()
{
  if (!serialfound)
  {
    findserial();
  }
  else
  {
    int p1;
    background(255);
    fill(255);
    rect(20, 25, 100, 30); 
    rect(20, 75, 100, 30);
    rect(150, 430, 100, 30);

    rect(20, 430, 100, 30);

    fill(2);
    textAlign(CENTER);

    if (cdisp)
    {
      text("CONNECTED", width-60, 460);
    }
    else
    {
      fill(255, 0, 0);
      text("NOT CONNECTED", width-60, 460);
      fill(2);
    }

    if (millis()<oktime) 
      text("DONE", 500, 460);


    text("BURN", 70, 45);
    text("DEFAULT", 70, 95);
    text("EXIT", 70, 450);
    text("FW upgrade", 200, 450);

    textAlign(LEFT);
    text("MAP: "+str(kpa), 20, 155);
    text("OUTPUT: "+str(pwm), 20, 170);    

    textAlign(CENTER);



    if (showtable==1)
    {
      noFill();
      rect(xb, yb, xl, yl);       
      fill(2);
      fill(2);
      textAlign(CENTER);
      ellipseMode(CENTER);
      maxx=3;
      for (int i=0; i<6; i++)
      {
        // Example: mpw 0.5 gives ex=140+1.5*550/3=415; mod 100 gives ey=20 and mod 0 gives ey=420.
        p[i].ex=xb+parseInt((p[i].mpw+1)*xl/maxx);
        p[i].ey=yb+(100-p[i].mod)*yl/100;
        if (p[i].locked==false)
        {          
          p[i].ex=mouseX;
          p[i].ey=mouseY;
        }



        // Diameter 12 means the hover radius is 6 pixels.
        if (overCircle(parseInt(p[i].ex), parseInt(p[i].ey), 12)) 
        {
          fill(244, 0, 0);
          p[i].overme=true;
        }     
        else 
        {
          p[i].overme=false;
        }

        ellipse(p[i].ex, p[i].ey, 7, 7);
        fill(2);

        if (p[i].locked==false)
        {
          // Inverts the x mapping and truncates to one decimal: mouseX 415 gives
          // (275*3/550-1)*10=5, which is shown as 0.5.
          text(str(parseFloat(parseInt(((mouseX-xb)*maxx/xl-1)*10))/10), p[i].ex, yb+yl+10);  
          text(str(100-100*(mouseY-yb)/yl), p[i].ex+2, p[i].ey-5);
        }
        else
        {
          text(str(p[i].mpw), p[i].ex, yb+yl+10); 
          text(str(p[i].mod), p[i].ex+2, p[i].ey-5);
        }

        // The first point extends to the left edge and the last to the right edge, so the curve
        // spans the whole box.
        switch (i)
        {
        case 0:
          line(xb, p[i].ey, p[i].ex, p[i].ey);
          break;
        case 5:
          p1=i-1;
          line(p[p1].ex, p[p1].ey, p[i].ex, p[i].ey);
          line(p[i].ex, p[i].ey, xb+xl, p[i].ey);
          break;
        default:
          p1=i-1;
          line(p[p1].ex, p[p1].ey, p[i].ex, p[i].ey);
          break;
        }
      }

      fill(0, 255, 0);
      // Green marker on the bottom edge at the current MAP value.
      ellipse((kpa+1)*xl/maxx+xb, yb+yl, 8, 8);
      fill(2);
    }
  }
}

/**
 * Clears conn, waits 200 ms, then copies it to cdisp, so CONNECTED shows only if a valid packet
 * arrived in that window.
 */
public void tthread()
{
  while (true)
  {  
    if (refr)
    { 
      conn=false;
      delay(200);
      cdisp=conn;
    }    
    delay(100);
  }
}


public void serialEvent(Serial myPort)
{
  int inByte;
  int sum;
  String myString="";


  // Parse errors, or fewer than 16 tokens, throw and are swallowed, which drops the rest of that
  // read.
  try
  {
    while (myPort.available() > 0)
    {
      inByte = myPort.read();
      if (inByte=='p')//this code indicates we have map, pwm and table data coming
      {
        // bufferUntil('\n') makes this event fire once a newline is buffered; readString takes the
        // rest of the buffer.
        myString=myPort.readString();
        if (myString!=null)
        {
          myString=trim(myString);
          int temp[]=new int[17];
          // Token 0 is the text before the first comma and is skipped; fields 1 to 15 are used.
          String[] tokens=split(myString, ',');

          for (byte k=1; k<16; k++)
          {
            temp[k]=Integer.parseInt(tokens[k]);
          }

          // Fields 1 to 14 must sum to field 15, otherwise the packet is ignored and conn stays
          // false.
          sum=0;
          for (byte k=1; k<15; k++)
            sum+=temp[k];

          if (sum==temp[15])
          {
            conn=true;
            // x values arrive scaled by ten: a field of 15 becomes 1.5.
            kpa=parseFloat(temp[1])/10;
            pwm=temp[2];
            p[0].mpw=parseFloat(temp[3])/10;
            p[0].mod=temp[4];
            p[1].mpw=parseFloat(temp[5])/10;
            p[1].mod=temp[6];
            p[2].mpw=parseFloat(temp[7])/10;
            p[2].mod=temp[8];
            p[3].mpw=parseFloat(temp[9])/10;
            p[3].mod=temp[10];
            p[4].mpw=parseFloat(temp[11])/10;
            p[4].mod=temp[12];
            p[5].mpw=parseFloat(temp[13])/10;
            p[5].mod=temp[14];                        
          }
        }
      }

      if (inByte=='o')
      {
        oktime=millis()+2000;
      }
    }
  }
  catch (Exception e)
  {
  }
}


public void mousePressed() {
  if (mouseButton == LEFT)
  {
    // mouseReleased sets refr back to true.
    refr=false;
    if (showtable==1)
    {
      for (int i=0; i<6; i++)
      {
        if (p[i].overme==true)
        {
          p[i].locked=false;
        }
      }
    }


    if (overRect(20, 430, 100, 30)&&showtable!=3) 
    {   
      if (myPort!=null) myPort.stop(); 
      exit();
    }

    if (overRect(20, 25, 100, 30)&&showtable!=3&&serialfound) 
    {
      myPort.write("s,1,2,3,g"); 
    }

    if (overRect(20, 75, 100, 30)&&showtable!=3&&serialfound) 
    {
      myPort.write("s,1,2,4,g");  
    }

    if (overRect(150, 430, 100, 30)&&serialfound) 
    {

      // cmd /c start /w runs flash.bat with the port name and the hex path and waits for it; the
      // port is stopped first.
      String[] params = { 
        "cmd", "/c", "start", "/w", sketchPath("flash.bat"), serialname, sketchPath("firmware.hex")
      }
      ;  
      println(params);
      myPort.stop();
      launch(params);  
      exit();        //end sketch
    }
  }
}


public void mouseReleased()
{
  float tpw;
  int tmod;
  boolean isok=false;

  if (mouseButton == LEFT)
  {
    if (showtable==1)
    {
      for (int i=0; i<6; i++)
      {
        if (p[i].locked==false)
        {
          p[i].locked=true;

          // tpw is x times ten, the inverse of draw's mapping: mouseX 415 gives 5. For y, mouseY
          // 220 gives tmod=100-100*200/400=50.
          tpw=((mouseX-xb)*maxx/xl-1)*10;
          tmod=100-100*(mouseY-yb)/yl;
          isok=false;

          // The range check tpw>-10 && tpw<30 keeps x within (-1, 3); an end point is checked only
          // against its single neighbour.
          if (tmod>=0&&tmod<=100&&tpw>-10&&tpw<30&&(i==0&&tpw/10<p[1].mpw||i==5&&tpw/10>p[4].mpw))
          {
            isok=true;
          }
          else
          {
            // inner points must stay between their neighbours
            if (i>0 && i<5 && tmod>0 && tmod<100 && tpw>-10 && tpw<30 && p[i-1].mpw<tpw/10 && p[i+1].mpw>tpw/10)
              isok=true;
          }


          if (isok)
          {        
            // Sends p,index,x*10,y,11,g.
            myPort.write('p');
            myPort.write(',');
            myPort.write(str(i));
            myPort.write(',');
            myPort.write(str(parseInt(tpw)));
            myPort.write(',');
            myPort.write(str(tmod));
            myPort.write(',');         
            myPort.write("11");

            myPort.write('g');
          }
        }
      }
    }
  }
  refr=true;
}


/**
 * Strictly inside the radius; integer division halves the diameter.
 */
public boolean overCircle(int x, int y, int diameter) 
{
  float disX = x - mouseX;              //distance from center of circle
  float disY = y - mouseY;
  if (sqrt(sq(disX) + sq(disY)) < diameter/2 ) 
  {
    return true;
  } 
  else 
  {
    return false;
  }
}

/**
 * Edges count as inside; the parameters shadow PApplet's width and height.
 */
public boolean overRect(int x, int y, int width, int height)  
{
  if (mouseX >= x && mouseX <= x+width && 
    mouseY >= y && mouseY <= y+height) 
  {
    return true;
  } 
  else 
  {
    return false;
  }
}


/**
 * Called every draw frame until found; each port gets 2 s at 9600 baud for serialEvent to set
 * conn, otherwise it is closed and the next is tried.
 */
public void findserial()
{
  int i=0;
  while (i<Serial.list().length)
  {
    myPort = new Serial(this, Serial.list()[i], 9600);
    println(Serial.list()[i]);
    myPort.bufferUntil('\n');  
    delay(2000);
    if (!conn) 
    {
      myPort.stop();
      delay(10);
      i++;
    }
    else
    {
      serialname=Serial.list()[i];
      serialfound=true;
          
      delay(100);

      thread("tthread");
      break;
    }
  }


  // i stays 0 when no port exists, and also when the first port is kept.
  if (i>0)
  {
    if (!conn) 
    {
      background(255);
      fill(2);
      text("NO CONTROLLER FOUND", 290, 200);
    }
  }
  else
  {
    background(255);
    fill(2);
    text("NO COM PORT FOUND", 490, 200);
  }
}
/**
 * Sets the 700x480 window that the fixed layout coordinates assume.
 */
public void settings() {  size(700, 480); }
/**
 * Starts the sketch by class name, appending any command-line arguments.
 */
static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "dccd3" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}

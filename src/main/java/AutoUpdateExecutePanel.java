/*
 * Shows a borderless dialog with an animated image while a worker thread applies a downloaded
 * update, then relaunches the application and ends the process. main calls createAndShowGUI, which
 * makes the dialog visible, starts a Swing Timer that disposes it after about two seconds, and
 * starts a RunTask thread. RunTask calls UpdateDPro.startUpdate, updates the shared static label,
 * starts the application again and calls System.exit(0). If the update throws, it still tries the
 * same relaunch.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

public class AutoUpdateExecutePanel extends JDialog implements ActionListener{
	
	static Logger logger = Logger.getLogger(AutoUpdateExecutePanel.class.getName()); 
	
	
	private int numClicks = 0;
    /**
     * Shared static label: createComponents places it in a panel and RunTask rewrites its text
     * once the update succeeds.
     */
    final static JLabel label  = new JLabel("Updating DPro with the latest updates.");
    /**
     * Timer tick in milliseconds; counter sums the ticks, so with 50 ms ticks the 2000 limit is
     * reached on the 40th tick.
     */
    int delay = 50;
    int counter = 0;
    Timer timer;
    boolean flag = false;
    
    static final String LOOKANDFEEL = null;
    
    private static String JARFILE_APP = "DeductionPro.jar";
    private static String JARFILE_JAVA = "";
    private static String JARFILE_UPD;
    
    private static String FOLDER_UPD = "Update"; 
    
    private static String CLASS_APP = "DPro"; 
    
    
    /**
     * Returns a one-column grid panel holding the shared label, inset by an empty border of 30,
     * 30, 10 and 150 pixels (top, left, bottom, right).
     */
    public Component createComponents() {	        
	        JButton button = new JButton("OK");
	        //AcceleratorKey is Alt+I.
	        button.setMnemonic(KeyEvent.VK_I);
	        button.addActionListener(this);	        
	  		label.setLabelFor(button);
	        
	        JButton button1 = new JButton("Cancel");
	        //AcceleratorKey is Alt+I.
	        button1.setMnemonic(KeyEvent.VK_I);
	        button1.addActionListener(this);	        
	        
	        /*
	         * An easy way to put space between a top-level container
	         * and its contents is to put the contents in a JPanel
	         * that has an "empty" border.
	         */

	        JPanel pane = new JPanel(new GridLayout(0, 1));
	        pane.add(label);
	        pane.setBorder(BorderFactory.createEmptyBorder(30,30,10,150));

	        return pane;
	    }

	    public void actionPerformed(ActionEvent e) {
	    }	     
		
	/**
	 * Exceptions during setup are only printed, so a failure before t.start() means no update
	 * runs.
	 */
	private void createAndShowGUI() {
        //Create and set up the window.
		try{
		// Non-modal, so setVisible below returns at once and the timer and worker get started; a
		// modal dialog would block there.
		this.setModal(false);
		this.setSize(new Dimension(290,100));
        //Create and set up the content pane.
        JPanel myPanel = new JPanel();
		JPanel jFooterPanel = new JPanel();
		jFooterPanel.setBackground(Color.black);
		jFooterPanel.setLayout(new FlowLayout());
        // With a null layout the image label is placed by setBounds and sized 290x100 to cover the
        // whole dialog.
        myPanel.setLayout(null);
		myPanel.setBackground(Color.WHITE);
		this.setResizable(false);
		this.getContentPane().add(myPanel);             

		String IMAGESPATH = new UpdateUtility().getApplicationPath() + File.separator + "Images"+File.separator;
        JLabel jICon = new JLabel(new ImageIcon(IMAGESPATH+"updateanimation.gif"));
		jICon.setBounds(0,0,290,100);
		jICon.setBorder(new LineBorder(Color.BLACK));
        myPanel.add(jICon);
		// Must come before setVisible(true), since changing decoration on a displayable dialog
		// throws IllegalComponentStateException.
		this.setUndecorated(true);
		this.setLocation(350,350); 
		this.setVisible(true);   
        RunTask t = new RunTask();
		ActionListener taskPerformer = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The dialog closes on elapsed time alone, not when the update ends; the worker
				// keeps running after dispose.
				counter = counter + delay;
				// close the dialog after about two seconds
				if (counter >= 2000) {
					timer.stop();
					dispose();
				}
			}
		};
		 timer = new Timer(delay, taskPerformer);
		 timer.start();
		 // setDaemon must precede start() or it throws IllegalThreadStateException; as a
		 // non-daemon thread the worker keeps the JVM alive until it calls System.exit.
		 t.setDaemon(false);         
		t.start();
	  } catch (Exception e) {
			e.printStackTrace();
		}
	}


    public static void main(String[] args) {
		AutoUpdateExecutePanel app = new AutoUpdateExecutePanel(); 		
		app.createAndShowGUI();
    }

	/**
	 * Worker that applies the update, relaunches the application and terminates the JVM, using the
	 * outer class's static fields.
	 */
	class RunTask extends Thread{

		/**
		 * Joins the application jar and library jars under sAppHome with File.pathSeparator and
		 * appends CLASS_APP. Off Mac JARFILE_JAVA is reassigned; on Mac the Java/lib jars are
		 * appended to its current value. Example with home C:\App on Windows:
		 * "C:\App\jre\bin\java" -classpath "C:\App\DeductionPro.jar;C:\App\jre\lib\jsse.jar;..."
		 * DPro.
		 */
		private String getCommand(String sAppHome) {
		
			String sClasspath = "";
		
			// Get the Operating Systems Directory Separator
			String SLASH = File.separator;
			String SEMICOLON = File.pathSeparator;

			sClasspath = sAppHome + SLASH + JARFILE_APP + SEMICOLON;
			
			if(JARFILE_UPD != null && !JARFILE_UPD.equals("")){
			}

			// A lowercased os.name containing "mac" selects the Mac branch; the same test recurs
			// in both classes.
			if(System.getProperty("os.name").toLowerCase().lastIndexOf("mac") ==-1){
				JARFILE_JAVA = sAppHome + SLASH + "jre" + SLASH + "lib" + SLASH + "jsse.jar" + SEMICOLON ;
				JARFILE_JAVA += sAppHome + SLASH + "jre" + SLASH + "lib" + SLASH + "plugin.jar" + SEMICOLON ;
				JARFILE_JAVA += sAppHome + SLASH + "jre" + SLASH + "lib" + SLASH + "rt.jar" + SEMICOLON ;
				JARFILE_JAVA += sAppHome + SLASH + "jre" + SLASH + "lib" + SLASH + "log4j.jar" + SEMICOLON ;
				JARFILE_JAVA += "." + SEMICOLON ;
				JARFILE_JAVA += sAppHome + SLASH + "lib" + SLASH+"log4j-1.2.11.jar" + SEMICOLON ;
				JARFILE_JAVA += sAppHome + SLASH + "lib" + SLASH + "ICOReader-0.06.064.jar" + SEMICOLON ;
				JARFILE_JAVA += sAppHome + SLASH + "lib" + SLASH + "commons-validator-1.3.0.jar"+ SEMICOLON ;
			}else{
				JARFILE_JAVA += sAppHome + SLASH + "Java" + SLASH + "lib" + SLASH+"log4j-1.2.11.jar" + SEMICOLON ;
				JARFILE_JAVA += sAppHome + SLASH + "Java" + SLASH + "lib" + SLASH + "ICOReader-0.06.064.jar" + SEMICOLON ;
				JARFILE_JAVA += sAppHome + SLASH + "Java" + SLASH + "lib" + SLASH + "commons-validator-1.3.0.jar"+ SEMICOLON ;
			}
			
			sClasspath += JARFILE_JAVA;
			
			// Create the command to run the application.
			String sCmd = "\"" + sAppHome + SLASH + "jre" + SLASH + "bin" + SLASH + "java\" " ;
			sCmd += "-classpath \"" + sClasspath + "\" " + CLASS_APP;
			
		    // On Mac the command is rebuilt to run java from the search path instead of the
		    // bundled jre.
		    if(System.getProperty("os.name").toLowerCase().lastIndexOf("mac") !=-1){
				sCmd = "java " ;
				sCmd += "-classpath \"" + sClasspath + "\" " + CLASS_APP;
			}
			logger.info("Created command to execute the application " + sCmd);
			return sCmd;
		}

		public void run(){
			
			UpdateDPro objUpd = null;
			try{

					// setCursor resolves to the enclosing dialog, since Thread has no such method.
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					
					objUpd = new UpdateDPro(); 
					
					logger.info("I am going to start the Update now..");
					// Blocks until the copy finishes or throws; on a copy failure startUpdate has
					// already tried to restore the backup.
					objUpd.startUpdate();
					
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					label.setText("Updates successfully completed!. Restarting DPro....");
					logger.info("Updates successfully completed!. Restarting DPro....");
					
					if(System.getProperty("os.name").toLowerCase().lastIndexOf("mac") ==-1){
						// exec starts the executable as a separate process and does not wait, so
						// System.exit below ends only this one.
						Runtime.getRuntime().exec(new String[] {objUpd.getApplicationPath() + File.separator + "DeductionPro.exe"});
					logger.info("Can you tell me if I restarted the application successfully :-) ");
					}else{
						String sPath = objUpd.getApplicationPath();
						// open the application bundle that contains the Contents folder
						String sBundlePath = sPath.substring(0,sPath.lastIndexOf(File.separator  + "Contents")); 
						String arr[] = new String[2];
						arr[0] = "open";
						arr[1] = sBundlePath;
						
						for (int i = 0; i < arr.length; i++) {
							System.out.println(arr[i] + "\t");
						}
						
						Runtime.getRuntime().exec(arr);
					}
									
					logger.info("Ok I am done with Updating.. Enjoy the DPro..");

			System.exit(0);
			}catch(Exception e){
				
				// Reached on update or relaunch failure; the error is logged and printed to
				// standard output.
				logger.error("Error while moving from staging to live ", e); 
				logger.info("The problem is " + e);
				e.printStackTrace();
				
						try {
							System.out.println(e.getMessage());
							
							// Relaunches even though the update failed; objUpd is null only if the
							// UpdateDPro constructor threw, and then getApplicationPath fails into
							// the inner catch.
							if(System.getProperty("os.name").toLowerCase().lastIndexOf("mac") ==-1){
								Runtime.getRuntime().exec(new String[] {objUpd.getApplicationPath() + File.separator + "DeductionPro.exe"});
							}else{
								String sPath = objUpd.getApplicationPath(); 
								// open the application bundle that contains the Contents folder
								String sBundlePath = sPath.substring(0,sPath.lastIndexOf(File.separator + "Contents")); 
								
								
								String arr[] = new String[2];
								arr[0] = "open";
								arr[1] = sBundlePath ;
								for (int i = 0; i < arr.length; i++) {
									System.out.println(arr[i] + "\t");
								} 
								
								Runtime.getRuntime().exec(arr);
							}
							logger.info(" exception end update..");
							System.exit(0);

						}catch (Exception ex){
							// If the relaunch fails too, run returns without calling System.exit.
							ex.printStackTrace();
						}
						
			}
		
		}
	}
}

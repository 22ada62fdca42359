/*
 * Runs an external monitoring plugin as a shell command on each pull and turns its standard output
 * and exit code into one monitoring event. The plugin directory is resolved once at class load
 * from an install properties file found through an environment variable, and setPluginDirectory
 * can replace it. init must run before runPlugin, because it builds the command string and the
 * event source from the prefixed parameters. Output is split at pipe characters into message text
 * and space-separated name=value performance data, and the exit code selects the severity.
 */
package com.lanvebex.probes;

import com.lanvebex.infra.monitoring.agent.MonitoringPullSource;
import com.lanvebex.infra.monitoring.model.Event;
import com.lanvebex.infra.monitoring.model.EventFactory;
import com.lanvebex.infra.monitoring.model.Severity;
import com.lanvebex.infra.monitoring.model.Source;
import com.lanvebex.infra.monitoring.model.SourceFactory;
import com.lanvebex.infra.monitoring.model.Thematic;
import com.lanvebex.infra.monitoring.probe.itf.ISerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This quick and dirty class allows to run a Nagios probe via the monitoring agent.
 * It is configured with parameters such as
 *
 * [nagiosProbeEventName = Check size of /}
 * [nagiosProbePluginPath = check_path]
 * [nagiosProbeArguments = -w 10000 -c 90 -p /}
 */
public class NagiosServer extends MonitoringPullSource
{

  protected String command;

  static final String SPACE =" ";
  static final char PIPE = '|' ;
  static final String EQUAL = "=";
  static final char SEPARATOR = File.separatorChar;
  static final String PLUGINS = SEPARATOR + "code" + SEPARATOR + "bin" + SEPARATOR	+ "nagios_plugin";
  static String pluginDirectory = "/tmp/nagios-plugins/";
	

  public static void setPluginDirectory(String path) {pluginDirectory = path; }

  /**
   * The key is the parameter name with "nagiosProbe" in front, so "PluginPath" reads
   * "nagiosProbePluginPath".
   */
  protected String getPrefixedParameter(String param) {
    return (String) parameters.get("nagiosProbe" + param);
  }

protected String getPluginPath() {
    String plugin = getPrefixedParameter("PluginPath");
	// A value that already contains a separator is used as a path; a bare name such as
	// "check_disk" is looked up under pluginDirectory.
	if (plugin.contains(File.separator)) 	return plugin;
	return pluginDirectory + File.separator + plugin;
}
  protected String getArguments() {
    String args = getPrefixedParameter("Arguments");
    if((args == null) || (args.length() == 0)) return "";
    // The first character is dropped, so " -w 10" becomes "-w 10"; null or empty arguments give
    // "".
    return args.substring(1);
  }

  static {
	  // Runs once when the class loads, so a later setPluginDirectory call takes precedence over
	  // the value found here.
	  initPluginDirectory();
  }
  protected static void initPluginDirectory() {
	  try{
		  String installPath = System.getenv("MATRIXINSTALL");
		  // Without the environment variable the default directory is kept.
		  if (installPath == null) return;
		  Properties enoviaInstall=new Properties();
		  FileInputStream fis = new FileInputStream(installPath+SEPARATOR+"enovia.install");
		  try { enoviaInstall.load(fis); }
		  finally { fis.close(); }
		  
		  String value = enoviaInstall.getProperty("JAVA_SERVER_PATH", "");
		  // JAVA_SERVER_PATH is cut before "/docs/" and PLUGINS is appended. For example,
		  // "/opt/app/docs/x" gives "/opt/app/code/bin/nagios_plugin". Without the property or
		  // without "/docs/" the directory is left unchanged.
		  int index = value.indexOf( SEPARATOR + "docs" + SEPARATOR);		  
		  if (index != -1) {
			  pluginDirectory = value.substring(0, index) + PLUGINS;
		  }
		  
	  }catch(FileNotFoundException e){
		// A missing install file is only printed; the directory keeps its previous value.
		e.printStackTrace();  
	  }catch(IOException e){
		e.printStackTrace();
	  }
  }

  protected Source source = null; 
      
    public void init() 
    {
	source=SourceFactory.getLocalMachineSource(getPrefixedParameter("EventName"));
	String plugin = getPluginPath();
	// Null or "_" means no interpreter; otherwise the name and a space go first, so "perl" gives
	// "perl <plugin> <args>".
	String interpreter = getPrefixedParameter("Interprete");
	if (interpreter == null) {
	    interpreter = "";
	} else if (interpreter.equals("_")) {
	    interpreter = "";
	} else {
	    interpreter = interpreter + " ";
	}
	    // The plugin path and arguments are always joined by a space, even when the arguments are
	    // empty.
	    command = new StringBuffer(interpreter).append(plugin).append(SPACE).append(getArguments()).toString();
    }
    
public static class PluginReturnCode{
  
  public static final int OK			= 0;
  public static final int WARNING		= 1;
  public static final int CRITICAL		= 2;
  public static final int UNKNOWN		= 3;
  
  /**
   * Codes 0 to 3 map one to one; any other value, negative ones included, gives FATAL like
   * UNKNOWN.
   */
  public static Severity toSeverity(int nagiosReturnCode){
        switch (nagiosReturnCode) {
	  case OK:			return Severity.INFORMATION;
	  case WARNING:		return Severity.WARNING;
	  case CRITICAL:		return Severity.CRITICAL;
	  case UNKNOWN:		return Severity.FATAL;
	  default:
	  }
	  return Severity.FATAL;
   }

  }

  /*Contains Nagios raw output and parse it to elements usable in 3DEXPERIENCE Monitoring*/
  public static class PluginOutput{
    public int code;
    StringBuffer serviceOutput		= new StringBuffer();
    StringBuffer servicePerfData	= new StringBuffer();
    StringBuffer longServiceOutput	= new StringBuffer();
    Source  source;
    public PluginOutput(Source source){
	this.source=source;
    }
    public static class PerfVariable {
      String name;
      String value;
      /**
       * The text before the first "=" is the name and the rest is the value, so "load=0.5;1;2"
       * gives "load" and "0.5;1;2"; without "=" both stay null.
       */
      PerfVariable(String perf) {
        int index = perf.indexOf( EQUAL );
        if ( index == -1 ) 	return;
        name	= perf.substring(0, index);
        value	= perf.substring(index+1);
      }
    }
    protected List<PerfVariable> parsePerfVariables(){
       List<PerfVariable> result  = new ArrayList<PerfVariable>();
       // Empty perf data still splits into one empty entry, which becomes a variable with a null
       // name and value.
       String[] perfs = servicePerfData.toString().split( SPACE );
       for (String perf : perfs) {
	 result.add(new PerfVariable(perf));
       }
      return result;  	
    }
    public Event toEvent(){
        Event event = EventFactory.createEvent();
	event.setSource(this.source);
        event.setThematic(Thematic.USAGE);
	event.setSeverity(PluginReturnCode.toSeverity(code));
	event.setMessage(getMessage());
	for (PerfVariable perf : parsePerfVariables()) {
	  event.addExtendedDataElement(perf.name, perf.value);
	}
	return event;
    }

    protected String getMessage(){
	// The long output already begins with a space before each added line, so no separator is
	// needed here.
	return new StringBuffer(serviceOutput).append(longServiceOutput).toString();
    }

  };
 
   protected boolean parseOutputFirstLine(BufferedReader reader, PluginOutput output) throws IOException{
    
      String firstLine = reader.readLine();
      // False tells the caller that the plugin printed nothing, so the remaining lines are not
      // read.
      if (firstLine == null) return false;
      int index = firstLine.indexOf( PIPE );
      if ( index >= 0 ) {
        output.serviceOutput.append( firstLine.substring(0, index) );
	output.servicePerfData.append( firstLine.substring(index + 1) );
      }else{
        output.serviceOutput.append( firstLine );
      }
    return true;
  }

   /**
    * Lines up to the first one with a pipe are long output; that line's text after the pipe and
    * every later line, pipes or not, become perf data.
    */
   protected void parseOutputRemainingLines(BufferedReader reader, PluginOutput output) throws IOException{
    
      String line;
      while ( (line = reader.readLine()) != null ){
        int index = line.indexOf( PIPE );
        if ( index >= 0 ) {
	  output.longServiceOutput.append(SPACE).append(line.substring(0, index));
	  output.servicePerfData.append(SPACE).append(line.substring(index+1) );
	  break;
        } 
        output.longServiceOutput.append( SPACE ).append( line );
      }
      while ( (line = reader.readLine()) != null ){
	output.servicePerfData.append( SPACE ).append( line );
      }
  }

public PluginOutput runPlugin(boolean retry) throws IOException{
   PluginOutput output = new PluginOutput(source);
   // exec splits the command at whitespace, so arguments cannot hold quoted spaces.
   Process process 	= Runtime.getRuntime().exec(command);  
   BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));   

      // All output is read before waitFor, so the plugin is not left blocked on a full output
      // pipe.
      if (parseOutputFirstLine(reader, output)) 	parseOutputRemainingLines(reader,output);
      reader.close();
      process.getOutputStream().close();
      process.getErrorStream().close();
   try {		
      process.waitFor();
      output.code = process.exitValue();
   } catch (java.lang.InterruptedException e ) {
      // The exception clears the interrupt flag, so the single retry can wait normally; the flag
      // is set again once the retry returns.
      if (retry){
	  try { return runPlugin(false); }
	  finally { Thread.currentThread().interrupt(); }
      }
      Thread.currentThread().interrupt();
      e.printStackTrace();
      output.code = PluginReturnCode.UNKNOWN;
    }			
    return output;
  }

   public PluginOutput runPlugin() throws IOException{
       return runPlugin(true);
   }
      
  public void pull(ISerializer serializer)
  {
    try{
    	// An IOException from starting or reading the plugin is printed, and no event is saved for
    	// this pull.
    	serializer.save(runPlugin().toEvent());
    }catch(IOException e){
	e.printStackTrace();
    }
  }

}

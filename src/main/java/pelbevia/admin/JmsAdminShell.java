/*
 * Runs an interactive administration shell that reads commands from standard input, parses each
 * into a verb, an object type, a name and name(value) pairs, and applies it to a naming directory
 * through an AdminService, binding, listing, copying, moving and unbinding objects and creating,
 * changing and removing contexts. main reads the flags and builds the shell, and the constructor
 * does the rest: it loads the configuration, creates the service, starts JNDI (prompting for
 * credentials when needed), runs the command loop to the end and then stops JNDI. commandLoop
 * joins continued input lines into one command string, and execCommand parses it with the inner
 * Command class and dispatches on the verb to a do... handler. All output goes through one static
 * PrintWriter that main and every instance share.
 */
package pelbevia.admin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;

import pelbevia.jms.client.JmsConnectionFactory;

public class JmsAdminShell
{
    private static final String copyrightNotice = "Licensed Materials - Property of Acme " +
                                                   "(c) Copyright Acme Corp. 1999, 2002. " +
                                                   "All Rights Reserved. " +
                                                   "US Government Users Restricted Rights " +
                                                   "- Use, duplication or disclosure restricted " +
                                                   "by GSA ADP Schedule Contract with Acme Corp.";

   private static final String sccsid = "pelbevia/admin/JmsAdminShell.java, jms, j521, j521-L020629"+
                                        "  02/06/28 13:54:21 @(#)";

   //default config filename
   private static final String DEF_CONFIG_FILENAME = "JMSAdmin.config";

   /**
    * Used as the trace source in main, which is static and has no instance to pass to Trace.
    */
   private static final String CLASSNAME = "pelbevia.admin.JmsAdminShell";

   //"pseudo" enums for command verb values
   private static final int VERB_NON  = -1;
   /**
    * Verb codes that Command sets from the first token and execCommand dispatches on. VERB_NON
    * (-1) also marks an unset objType or targType, because no type keyword maps to -1.
    */
   private static final int VERB_END  = 0;
   private static final int VERB_DEF  = 1;
   private static final int VERB_CHG  = 2;
   private static final int VERB_DIS  = 3;
   private static final int VERB_DEL  = 4;
   private static final int VERB_COP  = 5;
   private static final int VERB_MOV  = 6;
   private static final int VERB_ALT  = 7;
   private static final int VERB_HLP  = 8;

   //Allows parsed commands to be kept in a neat structure
   private class Command
   {
      //general accessors
      public int     getVerb()       
      { 
         if (Trace.isOn) Trace.entry(this, "getVerb"); 
         if (Trace.isOn) Trace.exit(this, "getVerb");
         return verb; }
      public String  getVerbString() 
      { 
         if (Trace.isOn) Trace.entry(this, "getVerbString"); 
         if (Trace.isOn) Trace.exit(this, "getVerbString");
         return verbString; }
      public int     getObjType()    
      { 
         if (Trace.isOn) Trace.entry(this, "getObjType"); 
         if (Trace.isOn) Trace.exit(this, "getObjType");
         return objType; }
      public String  getObjName()    
      { 
         if (Trace.isOn) Trace.entry(this, "getObjName"); 
         if (Trace.isOn) Trace.exit(this, "getObjName");
         return objName; }

      //accessors for copy command
      public int     getTargType()   
      { 
         if (Trace.isOn) Trace.entry(this, "getTargType"); 
         if (Trace.isOn) Trace.exit(this, "getTargType");
         return targType; }
      public String  getTargName()   
      { 
         if (Trace.isOn) Trace.entry(this, "getTargName"); 
         if (Trace.isOn) Trace.exit(this, "getTargName");
         return targName; }

      /**
       * Valid only for 0 <= i < getArgCount(). Both arrays stay null when there are no name/value
       * pairs, so callers loop on getArgCount() rather than reading the arrays.
       */
      public String  getArgName(int i)  
      { 
         if (Trace.isOn) Trace.entry(this, "getArgName"); 
         if (Trace.isOn) Trace.exit(this, "getArgName");
         return argName[i]; }
      public String  getArgValue(int i) 
      { 
         if (Trace.isOn) Trace.entry(this, "getArgValue");
         if (Trace.isOn) Trace.exit(this, "getArgValue");
         return argValue[i]; }
      /**
       * -1 marks a line that broke a syntax rule after tokenising. A lexical error leaves this at
       * 0 with verbString null, so after the lexical message execCommand treats the line as blank.
       */
      public int     getArgCount()      
      { 
         if (Trace.isOn) Trace.entry(this, "getArgCount"); 
         if (Trace.isOn) Trace.exit(this, "getArgCount");
         return numArgs; }



      private final String copyrightNotice = "Licensed Materials - Property of Globex " +
                                             "(c) Copyright Globex Corp. 2003.    "     +
                                             "All Rights Reserved. " +
                                             "US Government Users Restricted Rights.";

      /**
       * Parse results, filled by the constructor and read through the accessors (doHelp reads
       * targName directly). verb, objType and targType start at -1, meaning not set, and stay that
       * way when parsing stops early.
       */
      private int      verb          = JmsAdminShell.VERB_NON;
      private String   verbString    = null;
      private int      objType       = JmsAdminShell.VERB_NON;
      private String   objName       = null;

      /**
       * For COPY and MOVE, targType is the type keyword of the new name. targName is set only for
       * HELP, where it holds the command asked about.
       */
      private int      targType      = JmsAdminShell.VERB_NON;
      private String   targName      = null;

      /**
       * numArgs counts the name/value pairs after the object name and doubles as the error flag.
       * argName and argValue are parallel arrays of that length, created only when it is above
       * zero.
       */
      private int      numArgs       = 0;
      private String[] argName       = null;
      private String[] argValue      = null;


      /**
       * Parses one command line in two passes. First a tokeniser turns the text into a flat list
       * in which each name is followed by its value, or by null when the name had no parentheses.
       * Then the verb and token count are checked and the fields filled. For example, DEF Q(MYQ)
       * QUEUE(A) becomes DEF, null, Q, MYQ, QUEUE, A. Errors never throw: they show up in numArgs
       * or, for lexical errors, as a printed message.
       */
      public Command(String line)
      {
         if (Trace.isOn) Trace.entry(this, "constructor");
         // Set explicitly because the lexical-error and empty-input returns below rely on verb
         // staying unset and verbString null, which execCommand treats as a blank line.
         numArgs       = 0;
         verb          = JmsAdminShell.VERB_NON;
         verbString    = null;

         String[] input;
         StringBuffer currentName = null;
         StringBuffer currentValue = null;
         Vector inputVector = new Vector();

         int lexErrorInx = -1;
         int lexState    = 0;   //0 = nothing, 1 = name, 2 = value(parens!)
         boolean keepWorking = true;

         //First step - just tokenise everything.  Paren-wrapped text is returned
         //as a 1st class token.
         if (Trace.isOn) Trace.trace(this, "Starting lexical parsing");
         char currentChar;
         // One pass over the characters. keepWorking drops to false at the first lexical error,
         // which leaves lexErrorInx at the offending index.
         for (int i = 0; i<line.length() && keepWorking; i++)
         {
            //n.b. lexstate==0 means nothing, 1 means name, 2 means property value
            currentChar = line.charAt(i);

            //first case '(' found
            if (currentChar == '(')
            {
               // '(' is legal only right after a name, where it ends the name and starts its
               // value. A second '(' inside a value is an error, and so is one with no name before
               // it, as in DEF (X).
               if (lexState == 2)
               {
                  if (Trace.isOn) Trace.trace(this,"LEX_ERROR: Nested parens not allowed");
                  lexErrorInx = i;
                  keepWorking = false;
               }
               else if (lexState == 0)
               {
                  if (Trace.isOn) Trace.trace(this,"LEX_ERROR: Cannot supply a NAME-less VALUE");
                  lexErrorInx = i;
                  keepWorking = false;
               }
               else if (lexState == 1) //in a name
               {
                  // A name closed by '(' is uppercased here, but a name closed by whitespace is
                  // stored as typed. The keyword checks below uppercase their tokens again where
                  // they need to.
                  inputVector.addElement(currentName.toString().toUpperCase());
                  currentName = null;
                  currentValue = new StringBuffer();
                  lexState = 2;
               }
            }

            //2nd case - ')' found
            else if (currentChar == ')')
            {
               if (lexState == 2)   //in a value
               {
                  // The value is stored exactly as typed, spaces included, so Q(MY Q) gives the
                  // value 'MY Q'. An empty pair () gives the empty string, not null.
                  inputVector.addElement(currentValue.toString());
                  currentValue = null;
                  lexState = 0;
               }
               else if (lexState == 0)   //outwith bounding parens somehow
               {
                  if (Trace.isOn) Trace.trace(this, "LEX_ERROR: Cannot close paren without opening one first");
                  lexErrorInx = i;
                  keepWorking = false;
               }
               else if (lexState == 1) //in a name, no paren was opened
               {
                  if (Trace.isOn) Trace.trace(this, "LEX_ERROR: Cannot close paren without opening one first");
                  lexErrorInx = i;
                  keepWorking = false;
               }
            }

            //3rd case ' ' or '\t' or '\n' found
            else if (currentChar == ' ' || currentChar == '\t' || currentChar == '\n')
            {
               if (lexState == 0)   //outwith a name/value. ignore it
               {}
               else if (lexState == 2)   //Within a value, so save it
               {
                  // Whitespace inside parentheses belongs to the value. Outside them it only
                  // separates tokens, so any run of blanks between tokens is ignored.
                  currentValue.append(currentChar);
               }
               else if (lexState == 1) //name finished.  Save it as a token with a null value
               {
                  // A bare name gets a null partner so the list keeps a strict name/value
                  // alternation. Every append adds two entries, which keeps the count even and
                  // lets later code index pair k as 2k and 2k+1.
                  inputVector.addElement(currentName.toString());
                  inputVector.addElement(null);
                  currentName = null;
                  lexState = 0;
               }
            }

            //4th case any other char
            else
            {
               if (lexState == 0) //outwith a token, so start a new name
               {
                  currentName = new StringBuffer();
                  currentName.append(currentChar);
                  lexState = 1;
               }
               else if (lexState == 1) //in a name, so save this
               {
                  currentName.append(currentChar);
               }
               else if (lexState == 2) //in a value, so save this
               {
                  currentValue.append(currentChar);
               }
            }
         }

         //verify that the parsing has finished neatly
         if (lexState == 2) //means not inside a complete value
         {
            //error
            if (Trace.isOn) Trace.trace(this, "LEX_ERROR: Unexpected end of input");
            // An unclosed '(' at the end, as in DEF Q(MYQ, is reported as an error at the end of
            // the line, and the partial value is dropped.
            lexErrorInx = line.length();
         }
         else if (lexState == 0)
         {
            //no current state to add
         }
         else if (lexState == 1)
         {
            //left in a name, so save it
            inputVector.addElement(currentName.toString());
            // A name that runs to the end of the line gets the same null partner as one ended by
            // whitespace.
            inputVector.addElement(null);
            currentName = null;
            lexState = 0;
         }

         if (Trace.isOn) Trace.trace(this, "Finished lexical parsing");

         // Copied into an array so the checks below can index tokens by position.
         int inputCount = inputVector.size();
         input = new String[inputCount];
         for (int i=0; i<inputCount; i++)
         {
            input[i] = (String) inputVector.elementAt(i);
         }
         inputVector = null;


         //check to see if a lexical error had been gathered
         if (lexErrorInx == -1)
         {
            if (Trace.isOn) Trace.trace(this, "Starting rudimentary syntax checking");
         }
         else
         {
            // A lexical error prints one message and returns with verb unset and verbString null,
            // so execCommand adds no second message.
            pw.println(ConfigEnvironment.getMessage("MQJMS4123"));
            pw.flush();

            if (Trace.isOn) Trace.trace(this, "A lexical error occured in line: " + line);
            if (Trace.isOn) Trace.exit(this, "constructor");
            return;
         }


         // A line of only blanks, such as spaces joined by commandLoop, gives no tokens. The
         // command stays blank and execCommand prints nothing for it.
         if (inputCount == 0) //means nothing was parsed, so empty input
         {
            if (Trace.isOn) Trace.exit(this, "constructor");
            return;
         }

         // The verb is matched ignoring case. verbString keeps the uppercased token, so an unknown
         // verb typed as foo is echoed back as FOO.
         String inputName = input[0].toUpperCase();
         this.verbString = inputName;      //will be returned to user
         if      (inputName.equals("END"))                             this.verb = JmsAdminShell.VERB_END;
         else if (inputName.equals("DEF")  ||inputName.equals("DEFINE"))  this.verb = JmsAdminShell.VERB_DEF;
         else if (inputName.equals("CHG")  ||inputName.equals("CHANGE"))  this.verb = JmsAdminShell.VERB_CHG;
         else if (inputName.equals("DIS")  ||inputName.equals("DISPLAY")) this.verb = JmsAdminShell.VERB_DIS;
         else if (inputName.equals("DEL")  ||inputName.equals("DELETE"))  this.verb = JmsAdminShell.VERB_DEL;
         else if (inputName.equals("CP")   ||inputName.equals("COPY"))    this.verb = JmsAdminShell.VERB_COP;
         else if (inputName.equals("MV")   ||inputName.equals("MOVE"))    this.verb = JmsAdminShell.VERB_MOV;
         else if (inputName.equals("ALT")  ||inputName.equals("ALTER"))   this.verb = JmsAdminShell.VERB_ALT;
         else if (inputName.equals("?")    ||inputName.equals("HELP"))    this.verb = JmsAdminShell.VERB_HLP;

         //if this next step fails, there must have been an invalid verb
         if (this.verb != JmsAdminShell.VERB_NON)
         {
            if (Trace.isOn) Trace.trace(this, "Verb is: " + this.verbString);
            if (Trace.isOn) Trace.trace(this, "TokenCount is: " + inputCount);
            if (Trace.isOn) Trace.trace(this, "Checking that these two are valid w.r.t each other...");

            // Token counts include the null after the bare verb, so END alone is 2 tokens and DIS
            // CTX is 4: DIS, null, CTX, null.
            if (this.verb == JmsAdminShell.VERB_END)
            {
               //len is 2, where input=END Null
               if (inputCount != 2)
               {
                  this.numArgs = -1;   //broken min-arg rule
               }
            }
            else if (this.verb == JmsAdminShell.VERB_DIS)
            {
               //len is 4, where input=DIS [objtype] [objname] Null
               if (inputCount != 4)
               {
                  this.numArgs = -1;   //broken min-arg rule
               }
            }
            else if (this.verb == JmsAdminShell.VERB_DEF)
            {
               //min len is 4, where input=DEF [objtype] [objname] [argname1] [argvalue1] || [argname1] Null
               if (inputCount < 4 || input[3]==null)
               {
                  // input[3] is null when the type had no parenthesised name. DEF Q MYQ tokenises
                  // to DEF, null, Q, null, MYQ, null and is rejected here.
                  this.numArgs = -1;   //broken min-arg rule
               }
            }
            else if (this.verb == JmsAdminShell.VERB_DEL)
            {
               //len is 4, where input=DEL [objtype] [alias] Null
               if (inputCount != 4 || input[3]==null)
               {
                  this.numArgs = -1;   //broken min-arg rule
               }
            }
            else if (this.verb == JmsAdminShell.VERB_CHG)
            {
               //len is 4, where input=CHG [objtype] [ctxname] Null
               if (inputCount != 4 || input[3]==null)
               {
                  // CHG takes exactly a type and a name, as in CHG CTX(sub). Whether the type is
                  // CTX is checked later in execCommand.
                  this.numArgs = -1;   //broken min-arg rule
               }
            }
            else if (this.verb == JmsAdminShell.VERB_COP)
            {
               //len is 6, where input=COPY [objtype] [oldalias] [target type] [newalias] Null
               if (inputCount != 6 || input[3]==null || input[5]==null)
               {
                  // COPY Q(OLD) Q(NEW) tokenises to six entries, COPY, null, Q, OLD, Q, NEW.
                  // input[3] and input[5] are the old and new names, and both must be in
                  // parentheses.
                  this.numArgs = -1;   //broken min-arg rule
               }
            }
            else if (this.verb == JmsAdminShell.VERB_MOV)
            {
               //len is 6, where input=MOV [objtype] [oldalias] [target type] [newalias] Null
               if (inputCount != 6 || input[3]==null || input[5]==null)
               {
                  this.numArgs = -1;   //broken min-arg rule
               }
            }
            else if (this.verb == JmsAdminShell.VERB_ALT)
            {
               //min len is 4, where input=ALT [objtype] [alias] [argname1] [argvalue1] || [argname1] Null
               if (inputCount < 4 || input[3]==null)
               {
                  this.numArgs = -1;   //broken min-arg rule
               }
            }
            else if (this.verb == JmsAdminShell.VERB_HLP) 
            {
               //optional name of the command to get help on
               if (inputCount > 2)
               {
                  // HELP DEF gives HELP, null, DEF, null, so the subject is at input[2]. It is
                  // kept as typed and matched ignoring case in doHelp.
                  targName = input[2];
               }
               // HELP skips all type and name checks below, so any tokens after the subject are
               // ignored.
               return;
            }

            //var |this.numArgs| will be -1 if found problem, else 0>=
            if (this.numArgs == -1)
            {
               if (Trace.isOn) Trace.trace(this, "Verb-TokenCount checking failed!");
               if (Trace.isOn) Trace.exit(this, "constructor");
               return;
            }

            if (this.verb != JmsAdminShell.VERB_END && this.verb != JmsAdminShell.VERB_HLP)
            {
               //assume that second value is a valid objecttype
               inputName = input[2].toUpperCase();
               // Type keywords map to the codes that are compared with AdminObject.getType(): CF
               // 0, Q 1, T 3, XACF 4, WSQCF 6, WSTCF 7. CTX (-2) selects context operations, and
               // QUEUE (-3) and TOPIC (-4) select the name listings of DIS. Any other keyword is a
               // syntax error.
               if (inputName.equals("CF"))
                  this.objType = 0;
               else if (inputName.equals("Q"))
                  this.objType = 1;
               else if (inputName.equals("T"))
                  this.objType = 3;
               else if (inputName.equals("CTX"))
                  this.objType = -2;
               else if (inputName.equals("XACF"))
                  this.objType = 4;
               else if (inputName.equals("WSQCF"))
                  this.objType = 6;
               else if (inputName.equals("WSTCF"))
                  this.objType = 7;
               else if (inputName.equals("QUEUE"))
                  this.objType = -3;
               else if (inputName.equals("TOPIC"))
                  this.objType = -4;
               else
               {
                  this.numArgs = -1;
                  if (Trace.isOn) Trace.exit(this, "constructor");
                  return;
               }

               //now look after non-varying parts of input
               this.objName = input[3];

               //number of name-value pairs following the object name; set to -1 on error
               this.numArgs = (inputCount - 4) / 2;

               //perform verb/objtype interactions...
               if (this.verb == JmsAdminShell.VERB_DIS)
               {
                  // DIS CTX must have no name, DIS QUEUE and DIS TOPIC may leave it out, and every
                  // other type needs one.
                  if (this.objType == -3 || this.objType == -4) 
                  {
                     //display queue/topic can have null name
                  }
                  else if (this.objType == -2 && this.objName != null)
                  {
                     this.numArgs = -1;
                  }
                  else if (this.objType != -2 && this.objName == null)
                  {
                     this.numArgs = -1;
                  }
               }
               else if (this.verb == JmsAdminShell.VERB_COP || this.verb == JmsAdminShell.VERB_MOV)
               {
                  // The target keyword must give the same code as the source, and neither may be
                  // CTX, so COPY Q(A) T(B) is rejected. An unknown target keyword is rejected
                  // outright.
                  inputName = input[4].toUpperCase();
                  if (inputName.equals("CF"))
                     this.targType = 0;
                  else if (inputName.equals("Q"))
                     this.targType = 1;
                  else if (inputName.equals("TCF"))
                     this.targType = 2;
                  else if (inputName.equals("T"))
                     this.targType = 3;
                  else if (inputName.equals("CTX"))
                     this.targType = -2;
                  else if (inputName.equals("XACF"))
                     this.targType = 4;
                  else if (inputName.equals("XATCF"))
                     this.targType = 5;
                  else if (inputName.equals("WSQCF"))
                     this.targType = 6;
                  else if (inputName.equals("WSTCF"))
                     this.targType = 7;        
                  else if (inputName.equals("QUEUE"))
                     this.targType = -3;
                  else if (inputName.equals("TOPIC"))
                     this.targType = -4;
                  else
                     this.numArgs = -1;

                  if (this.objType == -2 
                     || (this.targType == -2)
                     || this.objType != this.targType)
                  {
                     this.numArgs = -1;
                     if (Trace.isOn) Trace.trace(this, "In COPY or MOVE checks, found an error!");
                  }
               }
               else if (this.verb == JmsAdminShell.VERB_ALT)
               {
                  // ALT is refused for contexts.
                  if (this.objType == -2)
                  {
                     this.numArgs = -1;
                     if (Trace.isOn) Trace.trace(this, "In ALTER checks, an incorrect objType was supplied!");
                  }
               }

               //deal with malformed variables or malformed objtypes/names
               if (this.objName == null || this.objName.length() == 0)
               {
                  // An empty name such as Q() also fails here, except for the DIS forms that allow
                  // no name.
                  if (this.verb != JmsAdminShell.VERB_END)
                  {
                     //all commands (except end) require a context/object/target...
                     if (this.verb != JmsAdminShell.VERB_DIS 
                        || (this.objType != -2 
                        && this.objType != -3
                        && this.objType != -4))
                     {
                        if (Trace.isOn) Trace.trace(this, "objName is null, or zero-length!");
                        this.numArgs = -1;
                     }
                  }
               }
               if (this.numArgs == -1)
               {
                  if (Trace.isOn) Trace.exit(this, "constructor");
                  return;
               }

               //collect the propname-propval combos
               if (this.numArgs > 0)
               {
                  // Pairs start at input[4], and pair k is input[4+2k] and input[5+2k]. For DEF
                  // Q(MYQ) QUEUE(A) PORT there are 8 tokens, so numArgs is (8-4)/2 = 2, giving
                  // QUEUE=A and PORT=null.
                  this.argName = new String[this.numArgs];
                  this.argValue = new String[this.numArgs];

                  //tokens 0,1,2,3 sorted above, so above that there are all name-value pairs
                  for (int i=0; i<numArgs; i++)
                  {
                     this.argName[i] = input[4+i*2];
                     this.argValue[i] = input[4+i*2+1];
                  }

                  //finally, if the verb is MOVE or COPY, there must be a value at targIndex+1
                  //else error
                  if ((this.verb == JmsAdminShell.VERB_MOV) || (this.verb == JmsAdminShell.VERB_COP))
                  {
                     // For COPY and MOVE the first pair is the target keyword and the new name, so
                     // argValue[0] is the new name and must not be empty. COPY Q(A) Q() fails
                     // here.
                     if (this.argValue[0] == null || this.argValue[0].length()==0)
                     {
                        if (Trace.isOn) Trace.trace(this, "targName is null, or zero-length!");
                        this.numArgs = -1;
                     }
                  }
               }
            }
         }

         if (Trace.isOn) Trace.trace(this, "Finished rudimentary syntax checking");
         if (Trace.isOn) Trace.exit(this, "contructor");
         return;
      }
   }//end of class Command

    /**
     * Builds the shell from the parts a caller supplies and falls back to the console writer, the
     * configuration file and a new AdminService for any part given as null. It then runs the whole
     * session and returns only after the command loop ends. A JNDI start-up failure or an inactive
     * service ends the process instead.
     */
    protected JmsAdminShell(boolean verbose,
                            Properties properties,
                            AdminService adminService,
                            PrintWriter printWriter)
   {
      if (Trace.isOn) Trace.entry(this, "constructor");

      this.verbose = verbose;

      // The writer must exist before loadConfig, which reports missing or incomplete config files
      // through it. A given writer, properties and service stand in for the defaults.
      if (printWriter != null) pw = printWriter;
      if (this.pw == null) initializePW();
      // Given properties skip the file and go straight to reading the fields. Otherwise loadConfig
      // reads cfgFilename, which here keeps its default.
      if (properties != null)
      {
         this.config = properties;
         setConfigVariables(properties);
      }
      else
         loadConfig(this.cfgFilename);

      // create a AdminService for the given config file name.
      if (adminService != null)
         this.service = adminService;
      else
	      try {
	        // If this throws JMSSecurityException, the exception is printed and service stays
	        // null. The first service call in the JNDI block then throws, and the catch there
	        // exits.
	        this.service = new AdminService(this.icf, this.purl, this.auth, this.config);
	      } catch (JMSSecurityException e) {
	        this.pw.println(e);
	        this.pw.flush();
	      }

      pw.println();
      pw.println(ConfigEnvironment.getMessage("MQJMS1003"));
      pw.println(ConfigEnvironment.getMessage("MQJMS4000"));
      pw.println();
      pw.flush();

      //initialise JNDI
      try {
         if (this.verbose) {
             this.pw.println(ConfigEnvironment.getMessage("MQJMS4002"));
             this.pw.println("   " + ConfigEnvironment.getMessage("MQJMS4094") + ": " + service.getICF());
             this.pw.println("   " + ConfigEnvironment.getMessage("MQJMS4095") + ": " + service.getPURL());
             this.pw.flush();
         }
         // Credentials are asked for only when the service needs them and the configuration did
         // not supply them. They are read from the same stdin reader the command loop uses, before
         // the loop starts.
         if (service.needsAuthorization()) {
             if (this.userdn==null) {
                 this.pw.print(ConfigEnvironment.getMessage("MQJMS4134") + ": ");
                 this.pw.flush();
                 this.userdn = this.in.readLine();
             }
             if (this.userpw==null) {
                 this.pw.print(ConfigEnvironment.getMessage("MQJMS4135") + ": ");
                 this.pw.flush();
                 this.userpw = this.in.readLine();
             }
             this.pw.println("");
             this.pw.flush();
         }
         service.initJNDI(this.userdn, this.userpw);
      } catch (Exception e) {
         if (Trace.isOn) {
             Trace.exception(this, "constructor", e); 
             Trace.trace(this, "Unable to initialise JNDI. Calling System.exit()");
         }
         // Any start-up failure, including a null service, ends the process with status -1 instead
         // of entering the loop.
         System.exit(-1);
      }

      // An inactive service exits here before any prompt appears, even when initJNDI returned
      // normally.
      checkServiceActive(service);
      commandLoop();
		// Runs after the loop ends on END or at the end of input. A failure to stop is only
		// traced, because the session is already over.
		try {
		   service.stopJNDI();
		}
		catch (Exception e) {
		   if (Trace.isOn) {
		   	Trace.exception(this, "constructor", e);
		   	Trace.trace(this, "Unable to stop JNDI. ");
		   }
		}
      if (Trace.isOn) Trace.exit(this, "constructor");
   }

   /**
    * Ends the process when there is no service or the service reports itself inactive. Otherwise a
    * success message is printed in verbose mode.
    */
   private void checkServiceActive(AdminService service) {
      if (Trace.isOn) Trace.entry(this, "checkServiceActive");
      if (service == null || (!(service.isActive()))) {
         pw.println(ConfigEnvironment.getMessage("TQJMS_connjndierr"));
         pw.flush();
         if (Trace.isOn) Trace.trace(this, "Unable to initialise JNDI. Calling System.exit()");
         System.exit(-1);
      } else {
         if (this.verbose) {
             pw.println(ConfigEnvironment.getMessage("MQJMS4003"));
             pw.flush();
         }
      }
      if (Trace.isOn) Trace.exit(this, "checkServiceActive");
   }
   
   /**
    * The console entry point used by main. It follows the same start-up sequence as the protected
    * constructor, but always reads the named configuration file, builds its own AdminService and
    * greets with the current date. It also runs the whole session before returning.
    */
   private JmsAdminShell(boolean verbose, String cfgfilename)
   {
      if (Trace.isOn) Trace.entry(this, "constructor");

      this.verbose = verbose;
      this.cfgFilename = cfgfilename;

      // pw is static, so a writer created earlier by main for a flag message is reused.
      if (this.pw == null) initializePW();
      loadConfig(this.cfgFilename);

      // create a AdminService for the given config file name.
	      try {
	        this.service = new AdminService(this.icf, this.purl, this.auth, this.config);
	      } catch (JMSSecurityException e) {
	        this.pw.println(e);
	        this.pw.flush();
	      }

      pw.println();
      pw.println(ConfigEnvironment.getMessage("TQJMS_greet"));
      pw.println(ConfigEnvironment.getMessage("TQJMS_date") + new Date());
      pw.println();
      pw.flush();

      //initialise JNDI
      try {
         if (this.verbose) {
             this.pw.println(ConfigEnvironment.getMessage("TQJMS_verbose"));
             this.pw.println("   " + ConfigEnvironment.getMessage("TQJMS_icf") + ": " + service.getICF());
             this.pw.println("   " + ConfigEnvironment.getMessage("TQJMS_purl") + ": " + service.getPURL());
             this.pw.flush();
         }
         if (service.needsAuthorization()) {
             if (this.userdn==null) {
                 this.pw.print(ConfigEnvironment.getMessage("TQJMS_username") + ": ");
                 this.pw.flush();
                 this.userdn = this.in.readLine();
             }
             if (this.userpw==null) {
                 this.pw.print(ConfigEnvironment.getMessage("TQJMS_passwd") + ": ");
                 this.pw.flush();
                 this.userpw = this.in.readLine();
             }
             this.pw.println("");
             this.pw.flush();
         }
         service.initJNDI(this.userdn, this.userpw);
      } catch (Exception e) {
         if (Trace.isOn) {
             Trace.exception(this, "constructor", e); 
             Trace.trace(this, "Unable to initialise JNDI. Calling System.exit()");
         }
         System.exit(-1);
      }

      checkServiceActive(service);      
      commandLoop();
		try {
		   service.stopJNDI();
		}
		catch (Exception e) {
		   if (Trace.isOn) {
		   	Trace.exception(this, "constructor", e);
		   	Trace.trace(this, "Unable to stop JNDI. ");
		   }
		}
      if (Trace.isOn) Trace.exit(this, "constructor");
   }

   /**
    * Reads commands from stdin until END or the end of input. A trailing '+' is removed and
    * reading continues, and each line is appended with a leading space, so DEF+ followed by Q(A)
    * becomes ' DEF Q(A)'. A blank line, or a line starting with '*', '#' or '/', ends the command
    * read so far.
    */
   private void commandLoop()
   {
      boolean keepWorking = true;
      boolean keepReading = true;
      int commandCount = 1;
      StringBuffer tempComand = null;      
      StringBuffer command = null;
      String tempLine = null;

      if (Trace.isOn) Trace.entry(this, "commandLoop");

      if (this.verbose)
      {
         pw.println("\n" + ConfigEnvironment.getMessage("MQJMS4085") + "\n");         
      }
      pw.flush();

     while (keepWorking)
      {
         
         // The prompt shows the service's current path, which CHG CTX changes.
         pw.print(service.getPathString() + "> ");
         pw.flush();
         tempComand  = new StringBuffer();

         try
         {
            keepReading = true;
            while(keepReading)  
            {
                 tempLine = in.readLine();
               
                 if(tempLine != null)
                 {
                   // An empty line ends the command. If nothing was gathered, the command string
                   // stays empty and no command runs.
                   if(tempLine.length()==0)
                   {
                    keepReading = false;
                   }
                   //   lines starting with '*', '#' or '/' are comments
                   else if(tempLine.charAt(0) == '*' || tempLine.charAt(0) == '#' || tempLine.charAt(0) == '/')
                   {
                    // Clearing the line makes the length check below skip it, so a comment adds
                    // nothing but still ends any continued command.
                    tempLine = "";
                    keepReading = false;
                   }
                   // a trailing '+' continues the command on the next line
                   else if(tempLine.charAt(tempLine.length()-1)=='+')     //continue read
                   {
                     tempLine = tempLine.substring(0,tempLine.length()-1);      
                   }
                   else  //last line of the command
                   {
                    keepReading = false;
                   }
                   if(tempLine.length() > 0)
                   {
                    tempComand.append(" "+tempLine);
                   }
                 }
                 else  // end of input: the command read so far is the last one
                 {
                   // Whatever was gathered before the end of input still runs once below, and then
                   // the loop stops.
                   keepReading = false;
                   keepWorking = false;
                 }
            }   
         } 
         catch (IOException e)
         {
            // A read error is printed and the partial command still runs. The loop then goes on to
            // the next prompt.
            pw.println("Exception:" + e);
            pw.flush();

            if (Trace.isOn) Trace.exception(this, "commandLoop", e);
         }
         
         command = tempComand;
         String command_str = command.toString();

         // Blank and comment-only reads skip execCommand.
         if(command_str.length() > 0)
         {          
            commandCount++;
            // execCommand returns false only for a valid END, which ends the loop, as the end of
            // input does. Input is closed afterwards, so no prompt may read from it after this loop.
            keepWorking = execCommand(command_str) && keepWorking;
         }
            
      }   //end while
      try
         {
            // A failure to close is only traced, and the exit message is printed either way.
            in.close();
            pw.flush();
         }
         catch (IOException e)
         {
            if (Trace.isOn) Trace.exception(this, "commandLoop", e);
         }


      //will reach here only if required to exit
      exitMessage();
      if (Trace.isOn) Trace.exit(this, "commandLoop");

   }

   /**
    * Parses one command string and hands it to the handler for its verb, printing a syntax error
    * when Command set the arg count to -1. Errors and unknown verbs still return true, so a bad
    * line never ends the session. The call always ends with a blank line and a flush so the next
    * prompt starts on a fresh line.
    */
   protected boolean execCommand(String command_str)
   {
      if (Trace.isOn) Trace.entry(this, "execCommand");

      boolean ret = true;

      Command command = new Command(command_str);
      if (command.getArgCount() == -1)
      {
         pw.println(ConfigEnvironment.getMessage("TQJMS_synErr"));
         pw.flush();
         if (Trace.isOn) Trace.trace(this, "Minimum/maximum number of args rule has been broken");
         if (Trace.isOn) Trace.trace(this, "The input line was: " + command_str);
      }
      else
      {
         int verb = command.getVerb();

         if (verb == JmsAdminShell.VERB_END)
         {
            // Command skips type parsing for END, so objType stays unset and objName null. A stray
            // token has already set the arg count to -1, so any END that reaches this point
            // passes.
            if (command.getObjType() == JmsAdminShell.VERB_NON && command.getObjName() == null)
            {
               ret = false;
            }
            else
            {
               pw.println(ConfigEnvironment.getMessage("TQJMS_synErr"));
            }

            pw.flush();
         }
         else if (verb == JmsAdminShell.VERB_DEF)
         {
            doDefine(command);
         }
		else if (verb == JmsAdminShell.VERB_ALT)
		{
		   doAlter(command);		   
		}  
         else if (verb == JmsAdminShell.VERB_CHG)
         {
            // CHG works only on contexts. CHG Q(X) gets its own message rather than a syntax
            // error.
            if (command.getObjType() == -2)
            {
               String newContext = command.getObjName();
               try
               {
                  service.chContext(newContext);
               }
               catch (Exception e)
               {
                  //a non-existent context will throw a NamingException
                  pw.println(ConfigEnvironment.getMessage("MQJMS4097"));
                  pw.flush();
               }

            }
            else
            {
               if (Trace.isOn) Trace.trace(this, "Tried to CHG a non-context object");
               pw.println(ConfigEnvironment.getMessage("MQJMS4120"));
               pw.flush();
            }
         }
         else if (verb == JmsAdminShell.VERB_DIS)
         {
            //need to note if we have a DIS CTX with no objname
            //or a normal DIS with correct attrs...
            if (command.getObjType() == -2)
            {
               if (command.getObjName() != null || command.getArgCount() != 0)
               {
                  pw.println(ConfigEnvironment.getMessage("TQJMS_synErr"));
               }
               else
               {
                  doDisplayCtx();
               }
            }
            else if (command.getObjType() == -3)//queue
            {
               // DIS QUEUE and DIS TOPIC list names from the service and take no name or pairs, so
               // DIS QUEUE(X) is a syntax error.
               if (command.getObjName() != null || command.getArgCount() != 0)
               {
                  pw.println(ConfigEnvironment.getMessage("TQJMS_synErr"));
               }
               else
               {
                  doDisplayQueue();
               }
            }
            else if (command.getObjType() == -4)//topic
            {
               if (command.getObjName() != null || command.getArgCount() != 0)
               {
                  pw.println(ConfigEnvironment.getMessage("TQJMS_synErr"));
               }
               else
               {
                  doDisplayTopic();
               }
            }
            else
            {
               // Other types show one object, or a wildcard match when the name contains the
               // wildcard character.
               if (command.getArgCount() == -1)
                  pw.println(ConfigEnvironment.getMessage("TQJMS_synErr"));
               else
                  doDisplay(command);
            }

         }
         else if (verb == JmsAdminShell.VERB_DEL)
         {
            // DEL CTX(name) removes a context. Any other type unbinds one object after a type
            // check.
            if (command.getObjType() == -2)
            {
               doDeleteCtx(command.getObjName());
            }
            else
            {
               doDelete(command);
            }
         }
         else if (verb == JmsAdminShell.VERB_COP)
         {
            doCopy(command);
         }
         else if (verb == JmsAdminShell.VERB_MOV)
         {
            doMove(command);
         }
         else if (verb == JmsAdminShell.VERB_HLP)
         {
            doHelp(command);
         }
         else if (command.getVerbString() != null) //otherwise, just swallow blank inputs
         {
            if (Trace.isOn) Trace.trace(this, "Unknown command: " + command_str);
            pw.println(ConfigEnvironment.getMessage("TQJMS_unknowncomm") + ": " + command.getVerbString());
         }
      }

      //cmd line arrow shown, so pad an extra \n
      pw.println("");
      pw.flush();
      
      if (Trace.isOn) Trace.exit(this, "execCommand");

      return ret;
   }

   /**
    * Fills config from configFile. The file is tried first as given, relative to the working
    * directory, and then under a bin directory of the install path read from a system property.
    * Both reads close their streams through try-with-resources. If neither file opens, a message
    * is printed, config stays empty and the fields keep their current values.
    */
   private void loadConfig(String configFile)
   {
      if (Trace.isOn) Trace.entry(this, "loadConfig");
      this.config = new Properties();

      try (FileInputStream file = new FileInputStream(configFile))
      {
         this.config.load(file);
      }
      catch (IOException e)
      {
         // fall back to the bin directory below the install path
        final String FS = ((String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("file.separator");
            }
        }));
        final String TQ_INSTALL_PATH_PROPERTY = ((String) AccessController.doPrivileged(
                new PrivilegedAction() {
            public Object run() {
                return System.getProperty("MQ_JAVA_INSTALL_PATH");
            }
        }));

        // With an install path of /opt/x and '/' as the separator, JMSAdmin.config is looked for
        // at /opt/x/bin/JMSAdmin.config.
        String filePath = TQ_INSTALL_PATH_PROPERTY + FS +
                                   "bin" + FS + configFile;

         try (FileInputStream file = new FileInputStream(filePath))
         {
            // These traces run only after the fallback file has opened.
            if (Trace.isOn) Trace.trace(this, "Unable to find config file: " + configFile);
            if (Trace.isOn) Trace.trace(this, "Performing extended search...");
            if (Trace.isOn) Trace.trace(this, "Trying: " + filePath);
            this.config.load(file);
         }
         catch (IOException f)
         {
            // Returning here skips setConfigVariables, so icf and purl keep their earlier values
            // (null for a new shell), and the AdminService is built from those values.
            pw.println(ConfigEnvironment.getMessage("TQJMS_config") + ": " + configFile);
            pw.flush();
            if (Trace.isOn) Trace.trace(this, "Extended search failed!");
            if (Trace.isOn) Trace.exception(this, "loadConfig", f);
            if (Trace.isOn) Trace.exit(this, "loadConfig");
            return;
         }
      }

      setConfigVariables(this.config);
      if (Trace.isOn) Trace.exit(this, "loadConfig");
   }

   /**
    * Copies the directory settings from config into the fields. The user name and password are
    * taken even when the check below fails. auth replaces its default of none only when the key is
    * present and both required keys exist.
    */
   private void setConfigVariables(Properties config)
   {
      if (Trace.isOn) Trace.entry(this, "setConfigVariables");

      this.icf = config.getProperty("INITIAL_CONTEXT_FACTORY");
      this.purl = config.getProperty("PROVIDER_URL");
      String auth = config.getProperty("SECURITY_AUTHENTICATION");
      this.userdn = config.getProperty("PROVIDER_USERDN");
      this.userpw = config.getProperty("PROVIDER_PASSWORD");
      if (this.icf == null || this.purl == null)
      {
         // A missing INITIAL_CONTEXT_FACTORY or PROVIDER_URL is printed as an error but does not
         // stop start-up. The fields keep whatever getProperty returned, which may be null.
         Exception e = new Exception(ConfigEnvironment.getMessage("TQJMS_need$icf|prul"));
         pw.println(e);
         pw.flush();

         if (Trace.isOn) Trace.exception(this, "loadConfig", e);
         if (Trace.isOn) Trace.exit(this, "loadConfig");
      }
      else
      {
         // Trimmed so that blanks around the values in the file do not reach the service.
         this.icf = this.icf.trim();
         this.purl = this.purl.trim();
         if (auth !=null) this.auth = auth;

         if (Trace.isOn) Trace.exit(this, "setConfigVariables");
      }
   }

   /**
    * DEF handler. For a non-context type it turns the pairs into a Hashtable, lets AdminObject
    * check them and binds the result under the object name. For CTX it creates a subcontext with
    * that name. Failures print a message and nothing is bound.
    */
   private void doDefine(Command command)
   {
      if (Trace.isOn) Trace.entry(this, "doDefine");
      AdminObject newAdminObject = null;
      if (command.getObjType() != -2)   //common to all except making contexts
      {
         //construct a valid Hashtable for passing to AdminObject creator
         Hashtable props = new Hashtable();
         int max = command.getArgCount();
         for (int i = 0; i<max; i++)
         {
            // Pairs written as NAME() carry an empty value and are left out. A bare NAME has a
            // null value, which a Hashtable cannot hold, so it is stored as the text <null>. A
            // repeated name keeps its last value.
            if (command.getArgValue(i)!=null)
            {
               if (command.getArgValue(i).length() > 0) //non-null property
               {
                  props.put(command.getArgName(i), command.getArgValue(i));
               }
            }
            else
            {
               props.put(command.getArgName(i), "<null>");
            }
         }

         // The type code and properties go to AdminObject, which reports problems through
         // errorRaised rather than by throwing.
         newAdminObject = new AdminObject(command.getObjType(), props);

         if (newAdminObject.errorRaised())   //AdminObject had problems, so will not create this object
         {
            pw.println(ConfigEnvironment.getMessage("TQJMS_crtobjerr"));
            pw.flush();

            // Each error type picks a message filled from the error strings. An error type not
            // listed here gets only the general failure line above.
            switch (newAdminObject.getErrorType())
            {
               case 4:
                  if (Trace.isOn) Trace.trace(this, "AdminObject ctor returned ERROR_PRAG on " + newAdminObject.getErrorString2() + " for a " + newAdminObject.getErrorString1());
                  pw.println(ConfigEnvironment.getMessage("MQJMS4128",
                                                      newAdminObject.getErrorString1(),
                                                      newAdminObject.getErrorString2()));
                  pw.flush();
                  break;
               case 0:
                  if (Trace.isOn) Trace.trace(this, "AdminObject ctor returned ERROR_LEX on " + newAdminObject.getErrorString1());
                  pw.println(ConfigEnvironment.getMessage("MQJMS4129",
                                                      newAdminObject.getErrorString1()));
                  pw.flush();
                  break;
               case 1:
                  if (Trace.isOn) Trace.trace(this, "AdminObject ctor returned ERROR_SYN_INVALID on " + newAdminObject.getErrorString2() + " for a " + newAdminObject.getErrorString1());
                  pw.println(ConfigEnvironment.getMessage("MQJMS4125",
                                                      newAdminObject.getErrorString1(),
                                                      newAdminObject.getErrorString2()));
                  pw.flush();
                  break;
               case 5:
                  if (Trace.isOn) Trace.trace(this, "AdminObject ctor returned ERROR_OTHER on " + newAdminObject.getErrorString1());
                  pw.println(newAdminObject.getErrorString1());
                  pw.flush();
                  break;
               case 3:
                  if (Trace.isOn) Trace.trace(this, "AdminObject ctor returned ERROR_SEM on " + newAdminObject.getErrorString1());
                  pw.println(ConfigEnvironment.getMessage("MQJMS4127") + ": " + newAdminObject.getErrorString1());
                  pw.flush();
                  break;
            }
            newAdminObject.resetError();
         }
         else   //No problems, so AdminObject should be stored.
         {
            try {
               service.bind(command.getObjName(), newAdminObject);
            } catch (Exception e) {
                pw.println(ConfigEnvironment.getMessage("TQJMS_bnderr"));
                pw.flush();
                if (Trace.isOn) Trace.exception(this, "doDefine", e);
            }
         }
      }
      else   //bind sub-context
      {
         String subContext = command.getObjName();
         try {
            // Handles DEF CTX(sub). Any failure prints one creation-error message.
            service.mkContext(subContext);
         } catch (Exception e) {
            pw.println(ConfigEnvironment.getMessage("TQJMS_crterr"));
            pw.flush();
            if (Trace.isOn) Trace.exception(this, "doDefine", e);
         }
      }
      if (Trace.isOn) Trace.exit(this, "doDefine");
   }

	private void doAlter(Command command)
	{
	   pw.println("Unknown this command: alter");
	   pw.flush();
	}

   /**
    * True when the wrapped object is a JmsConnectionFactory. Any exception from getObject counts
    * as false, so the display carries on.
    */
   private boolean isConnectionFactoryObject(AdminObject obj)
   {
      try
      {
         return obj.getObject() instanceof JmsConnectionFactory;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Drops the client-connection keys from the given table. displayProperties uses it for
    * factories whose TRANSPORT is BIND, and keys that are not present are simply ignored by
    * Hashtable.remove.
    */
   private void removeClientProperties(Hashtable props)
   {
      props.remove("HOSTNAME");
      props.remove("CHANNEL");
      props.remove("RECEXIT");
      props.remove("RECEXITINIT");
      props.remove("SECEXIT");
      props.remove("SECEXITINIT");
      props.remove("SENDEXIT");
      props.remove("SENDEXITINIT");
      props.remove("PORT");
      props.remove("CCSID");
   }
   
   private String toLongName(String oldAliasOrPath)
   {
      return null;		
   }

   /**
    * COPY handler. It looks up the object under the old name, checks its type against the command
    * and binds the same object under the new name, which Command stored as the first argument
    * value. The old binding stays in place. Lookup exceptions are only traced, so a failed lookup
    * ends in the not-found message.
    */
   private void doCopy(Command command)
   {
      if (Trace.isOn) Trace.entry(this, "doCopy");
      int type = command.getObjType();
      String alias = command.getObjName();
      AdminObject copyObject = null;

      if (alias == null)
      {
         if (Trace.isOn) Trace.trace(this, "alias was null; exiting");
         if (Trace.isOn) Trace.exit(this, "doCopy");
         return;
      }

      try {
         copyObject = service.get(alias);
      } catch (Exception e) {
         if (Trace.isOn) Trace.exception(this, "doCopy", e);
      }


      if (copyObject==null)
      {
         pw.println(ConfigEnvironment.getMessage("MQJMS4096"));
         pw.flush();

         if (Trace.isOn) Trace.trace(this, "Didn't retrieve an object to copy");
         if (Trace.isOn) Trace.exit(this, "doCopy");
         return;
      }

      //make sure this new object is type matched with the type to be copied
      if (!objectTypeMatch(type, copyObject.getType()))
      {
         if (Trace.isOn) Trace.trace(this, "object types didn't match");
         if (Trace.isOn) Trace.exit(this, "doCopy");
         return;
      }

      try {
         service.bind(command.getArgValue(0), copyObject);
      } catch (Exception e) {
         pw.println(ConfigEnvironment.getMessage("MQJMS4113"));
         pw.flush();
         if (Trace.isOn) Trace.exception(this, "doCopy", e);
      }
      if (Trace.isOn) Trace.exit(this, "doCopy");
   }

   /**
    * MOVE handler. It does the same lookup and type check as doCopy, then binds under the new name
    * and unbinds the old one. Binding first means a failed bind returns with the object still
    * under its old name. A failed unbind after a good bind leaves the object under both names and
    * prints a message.
    */
   private void doMove(Command command)
   {
      if (Trace.isOn) Trace.entry(this, "doMove");

      int type = command.getObjType();
      String alias = command.getObjName();
      AdminObject moveObject = null;

      if (alias == null)
      {
         if (Trace.isOn) Trace.trace(this, "alias was null; exiting");
         if (Trace.isOn) Trace.exit(this, "doMove");
         return;
      }

      try {
         moveObject = service.get(alias);
      } catch (Exception e) {
         if (Trace.isOn) Trace.exception(this, "doCopy", e);
      }

      if (moveObject==null)
      {
         pw.println(ConfigEnvironment.getMessage("MQJMS4096"));
         pw.flush();

         if (Trace.isOn) Trace.trace(this, "Didn't retrieve an object to move");
         if (Trace.isOn) Trace.exit(this, "doMove");
         return;
      }
      if (!objectTypeMatch(type, moveObject.getType()))
      {
         if (Trace.isOn) Trace.trace(this, "object types didn't match");
         if (Trace.isOn) Trace.exit(this, "doMove");
         return;
      }

      try {
         service.bind(command.getArgValue(0), moveObject);
      } catch (Exception e) {
         pw.println(ConfigEnvironment.getMessage("MQJMS4113"));
         pw.flush();
         if (Trace.isOn) Trace.exception(this, "doMove", e);
         if (Trace.isOn) Trace.exit(this, "doMove");
         return;
      }

      try {
         service.unbind(alias);
      } catch (Exception e) {
         if (Trace.isOn)
         {
            Trace.exception(this, "doMove", e);
         }

         pw.println(ConfigEnvironment.getMessage("MQJMS4122"));
         pw.flush();
      }
      if (Trace.isOn) Trace.exit(this, "doMove");
   }

   /**
    * DIS handler for one named object. A name containing the wildcard is first tried as an exact
    * name, and the wildcard listing runs only if that lookup throws. Otherwise the object is
    * fetched, type-checked and its properties printed.
    */
   private void doDisplay(Command command)
   {
      int type = command.getObjType();
      String alias = command.getObjName();
      AdminObject displayObject = null;
      if (Trace.isOn) Trace.entry(this, "doDisplay");

      if (alias == null)
      {
         if (Trace.isOn) Trace.exit(this, "doDisplay");
         return;
      }

      //if alias contains WCC, then try a WCC query output
      if (alias.indexOf(this.wildCardCharacter) != -1)
      {
         try {
            displayObject = service.get(alias);
         } catch (Exception e) {
            //if the name itself can't be looked up, do a wildcard query instead
            if (displayObject == null)
            {
               doWildcardDisplay(command);
               if (Trace.isOn) Trace.exit(this, "doDisplay");
               return;
            }
         }
      }
      //Try a normal query
      try {
         displayObject = service.get(alias);
      } catch (JMSException e) {
         // JMSException messages are shown as they are, and any other failure is reported as not
         // found.
         pw.println(e.getMessage());
         pw.flush();

      } catch (Exception e) {
         if (Trace.isOn) Trace.exception(this, "doDisplay", e);
         //if here, then jndi exception thrown
         pw.println(ConfigEnvironment.getMessage("MQJMS4096"));
         pw.flush();
      }
      if (displayObject == null)
      {
         if (Trace.isOn) Trace.trace(this, "Didn't retrieve an object to display");
         if (Trace.isOn) Trace.exit(this, "doDisplay");
         return;
      }
      //make sure this object is type matched with the type to be displayed
      if (!objectTypeMatch(type, displayObject.getType()))
      {
         if (Trace.isOn) Trace.trace(this, "object types didn't match");
         if (Trace.isOn) Trace.exit(this, "doDisplay");
         return;
      }

      displayProperties(displayObject);

      if (Trace.isOn) Trace.exit(this, "doDisplay");
   }

   /**
    * The properties of one object, each on its own line.
    */
   private void displayProperties(AdminObject displayObject)
   {
      // Prints each property as KEY(value) on its own indented line. The order is that of the
      // Hashtable's keys, so it is not sorted.
      Hashtable props = displayObject.getProperties();
      
      //connection factories using the BIND transport don't show client attributes such as CHANNEL or HOSTNAME
      if (this.isConnectionFactoryObject(displayObject)) {
          if ((props.get("TRANSPORT") != null) && (props.get("TRANSPORT").equals("BIND"))) {
              this.removeClientProperties(props);
          }
      }

      Enumeration propsEnum = props.keys();
      while (propsEnum.hasMoreElements())
      {
         pw.println("");
         pw.flush();

         String key = (String) propsEnum.nextElement();
         Object value = props.get(key);

         if (Trace.isOn)
         {
            Trace.trace(this, "Key=" + key);
            Trace.trace(this, "Value=" + value);
         }
         if (value != null)
            pw.print("    " + key + "(" + value + ")");
         else
            pw.print("    " + key + "(" + "*error*" + ")");
         pw.flush();
      }

      pw.println("");
      pw.flush();
   }

   /**
    * DIS CTX handler. getContents is read in pairs: the entry at each even index is a class name
    * and the next entry is the bound name. Each row shows a queue-name column, a kind marker, the
    * padded name and the class. Contexts are marked [D], class names ending in ConnectionFactory,
    * Queue or Topic are marked a, and the rest are left blank.
    */
   private void doDisplayCtx()
   {
      int cfCount = 0;
      int mqCount = 0;
      int dynCount = 0;
      String objType = null;

      if (Trace.isOn) Trace.entry(this, "doDisplayCtx");

      pw.print("\n  " + ConfigEnvironment.getMessage("TQJMS_content") + " " + service.getPathString());
      pw.flush();

      try {
         Vector objVector = service.getContents();
         for (int i = 0; i<objVector.size(); i = i+2)
         {
            String objClassName = (String) objVector.elementAt(i);
            String qNameS = "";
            // dynCount counts contexts, cfCount the marked objects and mqCount everything else.
            // The summary below is built from these three counts.
            if (objClassName.endsWith("Context")
                  || objClassName.endsWith("ContextImpl")
                  || objClassName.endsWith("LDAPCtx"))
            {
               objType = "[D]";
               dynCount++;
            }
            else if (objClassName.endsWith("ConnectionFactory")
                   || objClassName.endsWith("Queue")
                   || objClassName.endsWith("Topic")
                   || objClassName.endsWith("XAQueueConnectionFactory")
                   || objClassName.endsWith("XATopicConnectionFactory")
                   || objClassName.endsWith("JMSWrapXAQueueConnectionFactory")
                   || objClassName.endsWith("JMSWrapXATopicConnectionFactory"))
            {
               objType = " a ";
               cfCount++;
            }
            else //other object
            {
               objType = "   ";
               mqCount++;
            }

            String alias = (String) objVector.elementAt(i+1);
            if (objClassName.endsWith("Queue"))
            {
               // For class names ending in Queue the object is looked up again so its queue name
               // can fill the first column. Any exception inside the loop ends the listing and is
               // only traced.
               Object serialObject = service.get(alias).getObject();
               qNameS = ((Queue) serialObject).getQueueName();
            }
            // Padding to 10 columns with spaces lines up short names, so MYQ gets 7 trailing
            // spaces. Longer names are printed in full.
            alias = padToLength(alias, 10, ' ');
            qNameS = padToLength(qNameS, 10, ' ');
            if (i==0)
               pw.print("\n");

            pw.print("\n  " + qNameS + " " + objType + " " + alias + " " + objClassName);
            pw.flush();
         }
         // Objects are contexts plus bindings, and bindings are cfCount plus mqCount. For example,
         // 2 contexts and 3 marked objects give 5 objects and 3 bindings, all 3 of them admin
         // objects.
         pw.println("\n\n  " + (cfCount + mqCount + dynCount) + " " + ConfigEnvironment.getMessage("TQJMS_objs"));
         pw.println("    " + dynCount + " " + ConfigEnvironment.getMessage("TQJMS_ctxs"));
         pw.println("    " + (cfCount + mqCount) + " " + ConfigEnvironment.getMessage("TQJMS_binds") + ", " + cfCount + " " + ConfigEnvironment.getMessage("TQJMS_admins"));
         pw.flush();

      } catch (Exception e) {
         if (Trace.isOn) Trace.exception(this, "doDisplayCtx", e);
      }

      if (Trace.isOn) Trace.exit(this, "doDisplayCtx");
   }
   
   /**
    * DIS QUEUE handler. It lists the queue names from the service when service.isTongp() is true
    * and prints a syntax error otherwise. A null array gets its own message, and an empty array
    * prints a count of 0.
    */
   private void doDisplayQueue()
   {
       if (service.isTongp()) {
          String[] queues = service.getValidQueueNames();
          if (queues != null) {
              pw.println("There are " + queues.length + " queue(s) for binding!");
              for (int i=0; i<queues.length; i++) pw.println("       " + queues[i]);
          } else pw.println("No useable queue for binding!");
       } else {
    	   pw.println(ConfigEnvironment.getMessage("TQJMS_synErr"));
       }
       pw.flush();
   }

   
   /**
    * DIS TOPIC handler. It works like doDisplayQueue but with topic names.
    */
   private void doDisplayTopic()
   {
       if (service.isTongp()) {
          String[] topics = service.getValidTopicNames();
          if (topics != null) {
              pw.println("There are " + topics.length + " topic(s) for binding!");
              for (int i=0; i<topics.length; i++) pw.println("       " + topics[i]);
          } else pw.println("No useable topic for binding!");
       } else {
    	   pw.println(ConfigEnvironment.getMessage("TQJMS_synErr"));
       }
       pw.flush();
   }
   
   
   /**
    * Lists each bound object whose name matches the pattern and whose type code equals the
    * command's, printing its name and properties. The pattern is split at the first wildcard. For
    * MY*Q the prefix is MY and the suffix is Q, so MYQ and MYLOCALQ both match. A second '*' stays
    * literal in the suffix.
    */
   private void doWildcardDisplay(Command command)
   {
      if (Trace.isOn) Trace.entry(this, "doWildcardDisplay");

      int objType = command.getObjType();
      String alias = command.getObjName();
      String prefix = "";
      String suffix = "";

      if (Trace.isOn) Trace.trace(this, "wildcard match phrase: " + alias);

      //a lone wildcard matches everything
      if (alias.equals(this.wildCardCharacter))
      {
      }
      else
      {
         int index = alias.indexOf(this.wildCardCharacter);
         prefix = alias.substring(0, index);
         suffix = alias.substring(index + 1);
      }

      try {
         Vector objVector = service.getContents();
         String jndiContext = service.getNamePrefix();
         // Names may come back with the context path in front, so the prefix is also tried after
         // the context prefix from the service. Lookup failures for single entries are ignored, and
         // a failure of the whole listing is printed.
         for (int i = 1; i<objVector.size(); i = i+2)
         {
            // Odd indexes hold the bound names, because getContents pairs each class name with the
            // name that follows it.
            String boundName = (String) objVector.elementAt(i);
            //.endsWith is used as bound names may be returned with their full path
            if (boundName.endsWith(suffix))
            {
               //also match against the full name including the context prefix
               if (boundName.startsWith(prefix) || (jndiContext != null && boundName.startsWith(jndiContext + prefix)))
               {
                  if (Trace.isOn) Trace.trace(this, "passed name test: " + boundName);
                  try {
                     AdminObject obj = service.get(boundName);
                     if (obj!=null)
                     {
                        // Objects of another type are skipped without a message here, unlike in
                        // objectTypeMatch.
                        if (objType == obj.getType())
                        {
                           if (Trace.isOn) Trace.trace(this, "passed objectType test: " + boundName);
                           pw.println("");
                           pw.print(boundName);
                           displayProperties(obj);
                        }
                     }
                  } catch (Exception e) {}
               }
            }
         }

      } catch (Exception e) {
         pw.println(e.getMessage());
         pw.flush();
      }

      if (Trace.isOn) Trace.exit(this, "doWildcardDisplay");
   }

   /**
    * HELP handler. With a subject, it looks up the full name or alias, ignoring case, and prints
    * the usage line at the same index, so the three arrays must keep the same order and length.
    * Without a subject, it prints the command names three to a row.
    */
   private void doHelp(Command command)
   {
     String[]  commands = { "help", "define", "display", "delete",
                      "change",  "copy", "move"};

     String[]  aliases = { "?", "def", "dis" , "del", 
                      "chg", "cp",  "mv"};

     String[]  usages = { "help     Print help information",
					  "define    usage: define nickname object",
					  "display   usage: display ctx",
					  "delete    usage: delete nickname",
					  "change    usage: change oldnickname newnickname",
					  "copy      usage:",
					  "move      usage:",
					   };
      String target = command.targName;


	if(target != null){
		   int index = 0; boolean found = false;

		   for(  index = 0; index < commands.length; index++)
		   {
			 if(commands[index].equalsIgnoreCase(target) || aliases[index].equalsIgnoreCase(target))
			 {

				  found = true;   break;
			 }
		   }
		   if(!found){

			   pw.println(target + ": " + "is Not correct command");

		   }
		   else{

			   pw.println(usages[index]);

		   }
	   pw.flush(); return;
	}


	   for( int i = 0; i < commands.length ; i++)
	   {
		 if(i == 0) pw.println("Commands may be abbreviated.  Commands are:");
		 if(i%3 == 0) pw.println();
		   pw.print(commands[i]);

		 //pad each command name to a column of 16 characters
		 int padding = 16;
		 // Each name is padded to 16 columns, so help, which has 4 characters, gets 12 spaces. A
		 // new line starts before the names at indexes 0, 3 and 6.
		 padding = padding - commands[i].length();
		 while(padding-- > 0) pw.print(" ");
	   }
	   pw.flush();
}
   /**
    * Pads str with completionChar up to the absolute value of neededLen. padToLength("AB", 5, '.')
    * gives "AB..." and padToLength("AB", -5, '.') gives "...AB". A string that is already that
    * long or longer comes back unchanged.
    */
   private String padToLength(String str, int neededLen, char completionChar)
   {
      //Pads a string to the "abs()" length using the completionChar.
      //If the size is negative, the padding goes before the string

      boolean pad_right;
      if (neededLen < 0)
      {
         pad_right = true;
         neededLen *= -1;
      }
      else
      {
         pad_right = false;
      }

      if (Trace.isOn) Trace.entry(this, "padToLength");
      int padSize = neededLen - str.length();
      if (Trace.isOn) Trace.trace(this, "padSize is " + padSize);

      if (padSize < 1)
      {
         if (Trace.isOn) Trace.exit(this, "padToLength");
         return str;
      }

      StringBuffer temp = null;
      if (!pad_right)
      {
         temp = new StringBuffer(str);
         for (int i = 0; i<padSize; i++)
         {
            temp.append(completionChar);
         }
      }
      else
      {
         temp = new StringBuffer();
         for (int i = 0; i<padSize; i++)
         {
            temp.append(completionChar);
         }
         temp.append(str);

      }

      if (Trace.isOn) Trace.exit(this, "padToLength");
      return temp.toString();
   }

   /**
    * DEL CTX handler. It asks the service to remove the context and gives a non-empty context and
    * an invalid name their own messages. Any other failure gets a general message.
    */
   private void doDeleteCtx(String ctxName)
   {
      if (Trace.isOn) Trace.entry(this, "doDeleteCtx");

      try {
         service.rmContext(ctxName);
      } catch (Exception e) {
         if (Trace.isOn) Trace.exception(this, "doDeleteCtx", e);

         if (e instanceof ContextNotEmptyException)
         {
            pw.println(ConfigEnvironment.getMessage("TQJMS_ctxNoEpt"));
            pw.flush();
         }
         else if (e instanceof InvalidNameException)
         {
            pw.println(ConfigEnvironment.getMessage("TQJMS_ivldName"));
            pw.flush();
         }
         else
         {
            pw.println(ConfigEnvironment.getMessage("MQJMS4130"));
            pw.flush();
         }
      }
      if (Trace.isOn) Trace.exit(this, "doDeleteCtx");
   }

   /**
    * DEL handler for objects. The object is looked up first so its type can be checked before
    * anything is unbound. Nothing is unbound when the lookup throws, returns null or finds another
    * type.
    */
   private void doDelete(Command command)
   {
      if (Trace.isOn) Trace.entry(this, "doDelete");

      int type = command.getObjType();
      String alias = command.getObjName();
      AdminObject deleteObject = null;

      try {
         deleteObject = service.get(alias);
      } catch (JMSException e) {
         pw.println(e.getMessage());
         pw.flush();

      } catch (Exception e) {
         if (Trace.isOn)
         {
            Trace.exception(this, "doDelete", e);
            Trace.trace(this, "Didn't retrieve an object to delete");
         }
         pw.println(ConfigEnvironment.getMessage("MQJMS4096"));
         pw.flush();
      }

      if (deleteObject != null)
      {
         //make sure this object is type matched with the type to be deleted
         if (!objectTypeMatch(type, deleteObject.getType()))
         {
            if (Trace.isOn) Trace.trace(this, "object types didn't match");
            if (Trace.isOn) Trace.exit(this, "doDisplay");
            return;
         }

         //if a deleteObject was returned, try unbinding it, else fail.
         try {
            service.unbind(alias);
         } catch (Exception e) {
            pw.println(ConfigEnvironment.getMessage("TQJMS_bndNoFound"));
            pw.flush();
            if (Trace.isOn)
            {
               Trace.trace(this, "Couldn't unbind object");
               Trace.exception(this, "doDelete", e);
            }
         }
      }

      if (Trace.isOn) Trace.exit(this, "doDelete");
   }

   /**
    * Creates the shared static writer over System.out, once. With the listed Windows and OS/2
    * names and one of the listed languages it writes in code page Cp850. Elsewhere, or if that
    * encoding is not supported, it uses the platform default.
    */
   public static void initializePW()
   {
      if (pw == null) 
      {
          try {
              // Retrieve installed locale
              Locale l = Locale.getDefault();
              String locale = l.getLanguage();
              String os = System.getProperty("os.name");
              // locale sensitive output now required for Win/OS2
              if ( (os.equals("Windows NT") || os.equals("Windows 2000") || os.equals("Windows XP") || os.equals("OS/2")) && (
            		  	locale.equals("en") || 
            		  	locale.equals("fr") || 
            		  	locale.equals("de") ||
            		  	locale.equals("es") || 
            		  	locale.equals("it") ||
            		  	locale.equals("pt"))) {
            	  // Use CP850 codepage
                  pw =  new PrintWriter(new OutputStreamWriter(System.out,"Cp850"));
              } else {
                  pw =  new PrintWriter(new OutputStreamWriter(System.out));
              }
          } catch (UnsupportedEncodingException e) {
              // If CP850 codepage not supported use default
              pw =  new PrintWriter(new OutputStreamWriter(System.out));
          }
      }
   }
   
   /**
    * Command-line entry. Flags are matched ignoring case: -v turns on verbose output, -cfg name
    * picks the configuration file and -t starts tracing. An unknown flag is reported and skipped,
    * and a -cfg with nothing after it keeps the default name.
    */
   public static void main(String[] args)
   {
      boolean verbose = false;
      String cfgfilename = DEF_CONFIG_FILENAME;

      for (int i=0; i<args.length; i++)
      {
         String arg = args[i].toUpperCase();
         if (arg.equals("-V"))
         {
            verbose = true;
         }
         else if (arg.equals("-CFG"))
         {
            if ((i+1) < args.length)
            {
               i++;
               cfgfilename = args[i];
            }
         }
         else if (arg.equals("-T"))
         {
            ConfigEnvironment.start();
            if (Trace.isOn)
            {
               Trace.entry(CLASSNAME, "main");
               Trace.trace("pelbevia.admin.JMSAdminShell", "Trace started from main by -t flag");
            }
         }
         else
         {
            //attempt to locale correct pw
            if (pw == null) initializePW();

            pw.println(ConfigEnvironment.getMessage("MQJMS5003") + ": " + args[i]);
            pw.flush();
            if (Trace.isOn) Trace.trace(CLASSNAME, "Unrecognised flag: " + args[i]);
         }
      }

      // The constructor runs the whole session, so program is assigned only after the user has
      // ended it. On the paths that exit during start-up, it is never assigned.
      program = new JmsAdminShell(verbose, cfgfilename);


      if (Trace.isOn) Trace.exit(CLASSNAME, "main");
   }

   /**
    * Prints a mismatch message, without flushing, when the type code the command asked for differs
    * from the object's. Each caller stops there, and execCommand's final flush shows the message.
    */
   private boolean objectTypeMatch(int desired, int found)
   {
      if (Trace.isOn) Trace.entry(this, "objectTypeMatch");

      boolean ret = true;
      if (desired != found)
      {
         pw.println(ConfigEnvironment.getMessage("MQJMS4131"));
         ret = false;
      }

      if (Trace.isOn) Trace.exit(this, "objectTypeMatch");
      return ret;
   }

   /**
    * Printed once, after the command loop has closed input.
    */
   private void exitMessage()
   {
      if (Trace.isOn) Trace.entry(this, "exitMessage");
      pw.println(ConfigEnvironment.getMessage("TQJMS_exit") + "\n");
      pw.flush();

      if (Trace.isOn) Trace.exit(this, "exitMessage");
   }

   public String toString()
   {
      return getClass().getName();
   }

   ///////////////////////////////////////////////
   //  Member variables
   ///////////////////////////////////////////////

   private static JmsAdminShell program = null; //for use with interactive mode
   /**
    * The directory service that every handler goes through. It is null only if its construction
    * failed, and start-up then exits.
    */
   private AdminService service = null;
   private boolean verbose = false;
   /**
    * The console constructor always uses this. The protected one reads it only when no properties
    * are given, and then it holds the default.
    */
   private String cfgFilename = DEF_CONFIG_FILENAME;

   /**
    * Set by setConfigVariables from INITIAL_CONTEXT_FACTORY and PROVIDER_URL, and passed to
    * AdminService.
    */
   private String icf = null;
   private String purl = null;
   /**
    * Stays none unless the configuration has SECURITY_AUTHENTICATION.
    */
   private String auth = "none";
   /**
    * Taken from PROVIDER_USERDN and PROVIDER_PASSWORD. When still null and the service needs
    * authorisation, they are prompted for at start-up.
    */
   private String userdn = null;
   private String userpw = null;

   /**
    * Static and shared: main, initializePW and every instance write through it, and the protected
    * constructor may replace it with a caller's writer.
    */
   protected static PrintWriter pw = null;

   /**
    * Reads both commands and credential answers from stdin, and is closed when commandLoop ends.
    */
   private BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

   private java.util.Properties config;
   /**
    * Held as a String so it works with indexOf and equals. Changing it changes both the wildcard
    * test in doDisplay and the split in doWildcardDisplay.
    */
   private String wildCardCharacter = "*";
}

/*
 * Parses an ASCII FBX text stream line by line into a tree of named nodes, each holding its
 * comma-separated tokens and its child nodes, then builds one mesh from that tree as Mesh.Data.
 * loadFBX runs a two-state machine whose handlers share a list used as a stack of open nodes and a
 * list of finished root nodes. The handlers call each other to finish the rest of a line, so one
 * line can close a node, open another and add tokens. When the input ends, nodes still on the
 * stack are attached to their parents. getDataFromFBXObjects then reads vertex, index, normal and
 * UV arrays from the tree, applies any scale, rotation and translation, and splits polygons into
 * triangles.
 */
package valrarix._engine30;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

/**
 * Holds only static members; loadFBX is the one public entry point, and every other method is a
 * step it reaches.
 */
public class MeshFBX {


	/**
	 * Returned by any handler that cannot read a line; once loadFBX still sees it after the
	 * fallback handler, parsing stops and null is returned.
	 */
	private static final int STATE_FBX_ERROR = -1;
	/**
	 * The top of the stack is a block whose opening brace has been read and which is waiting for
	 * child lines.
	 */
	private static final int STATE_FBX_OBJECT_LIST = 0;
	/**
	 * The top of the stack is an entry whose content is complete; the next line starting with a
	 * letter or '}' pops it into the entry below, while a line starting with a comma adds more
	 * tokens to it. A closing brace pops only this pending entry, so the enclosing block stays on
	 * top and is closed one line later, or by the final unwind in loadFBX.
	 */
	private static final int STATE_FBX_PROPERTIES = 1;
	
    
    /**
     * Returns the mesh built from the stream, or null when a line cannot be parsed, the mesh lacks
     * vertices, polygon indices, normals or UVs, or a polygon is not a triangle or quad. Neither
     * the scanner nor the stream is closed in this method.
     */
    public static Mesh.Data loadFBX(InputStream stream)
    {
        // Create the scanner.
        Scanner scanner = new Scanner(stream, "UTF-8");
        
        // Build intermediate objects
        ArrayList<FBXObject> stack = new ArrayList<FBXObject>();
        // Nodes popped while nothing lies below them on the stack collect here as roots; the mesh
        // search starts from them.
        ArrayList<FBXObject> topObjects = new ArrayList<FBXObject>();
        
        
        // Parse the file
        int state = STATE_FBX_OBJECT_LIST;
        int line = -1;
        SysLog.writeD("Begin parsing FBX");
        // For the lines 'A: {', 'B: 1', '}' and 'C: 2', the stack becomes [A] in object-list
        // state, then [A, B] in properties state, then [A] after the brace pops B into A. Next A
        // is popped to topObjects and C is pushed, and C reaches topObjects in the final unwind.
        while(scanner.hasNextLine())
        {
        	// Get the next line
        	String data = scanner.nextLine().trim();
            line++;
            
            // Check if the line is a comment
            if(data.startsWith(";")) {
            	continue;
            }
            
            // Check if the line is blank
            if(data.contentEquals("")) {
            	// Skipping empty lines keeps the handlers' charAt(0) calls from running on an
            	// empty string.
            	continue;
            }
            
            // Check the state
            switch(state)
            {
            case STATE_FBX_OBJECT_LIST:
            {
            	// A line in this state may open a node or a brace; a line the first handler
            	// rejects, such as a closing brace, gets a second try as the end of a block.
            	state = parseFBXObjectToStack(data, state, stack, topObjects, line);
            	if(state == STATE_FBX_ERROR) {
            		// With inProperties false only a closing brace is accepted; it switches to
            		// properties state without popping, so the block just closed stays on top as
            		// the pending entry.
            		state = checkFBXObjectFinished(data, state, stack, topObjects, false, line);
            	}
            } break;
            
            case STATE_FBX_PROPERTIES: {
            	
            	// Check if there are any properties
            	state = parseFBXObjectProperties(data, state, stack, topObjects, false, line);
            	// parseFBXObjectProperties already hands letter and closing-brace lines to
            	// checkFBXObjectFinished, so this branch runs only when that path returned the
            	// error state; the same line is then tried there once more, and parsing stops if
            	// that fails too.
            	if(state == STATE_FBX_ERROR) {
            		// Check if this ends the property list
            		state = checkFBXObjectFinished(data, state, stack, topObjects, true, line);
            	}
            	
            } break;
            
            default: {
            	// Reached only for a state other than the two above; the error state never gets
            	// here because the check below ends the loop first.
            	SysLog.writeD("Weird");
            } break;
            }
            
            // Check if there was an error
            if(state == STATE_FBX_ERROR) {
            	// Open nodes stay on the stack and are still unwound below, but the result is
            	// discarded because state keeps the error value.
            	break;
            }
       
        }
        
        // Go back up the stack and add the objects
        FBXObject object = getStackTop(stack);
        // Nodes still open at the end of input, including the outermost block whose closing brace
        // only popped its pending child, are attached from the top down, each to the node below
        // it, and the bottom one to topObjects.
        while(object != null) {
        	popStack(stack);
        	FBXObject parent = getStackTop(stack);
        	if(parent != null ) {
        		parent.children.add(object);
        	} else {
        		topObjects.add(object);
        	}
        	
        	// Move to the next
        	object = parent;
        }   
        
        // Get the data
        Mesh.Data data = null;
        // Only a parse that never ended in the error state builds data; otherwise null is returned
        // even if topObjects holds nodes.
        if(state != STATE_FBX_ERROR) {
        	data = getDataFromFBXObjects(topObjects);
        } else {
        	SysLog.writeD("Error parsing FBX!");
        }
        
        
        // All done
    	return data;
    }
    
    
    /**
     * Handles a line that should open a node. 'Name: tokens' pushes a node named by the text
     * before the first colon and reads the tokens after it, and a line starting with '{' drops the
     * brace and parses the rest. Returns the state for the next line, or logs and returns the
     * error state when neither form matches, which includes a letter line with no colon.
     */
    private static int parseFBXObjectToStack(String data, int state, 
    		ArrayList<FBXObject> stack, ArrayList<FBXObject> topObjects, int linenumber)
    {
    	// Check if this is a comment
    	if(data.startsWith(";")) {
    		// Leaves the state unchanged; this is reached only for text passed on from mid-line,
    		// since loadFBX skips comment lines.
    		return state;
    	}
    	
    	// New objects begin with a letter
    	if(Character.isLetter(data.charAt(0)))
    	{
    		// Make a new object
    		int separator = data.indexOf(":");
    		int commentChar = data.indexOf(";");
    		if(separator != -1) 
    		{
    			// Check for a comment if any
    			if(commentChar != -1 && separator > commentChar) {
    				// A ';' before the first ':' puts the colon inside a comment, so the line has
    				// no node name; the error state is returned here without a log message.
    				return STATE_FBX_ERROR;
    			}
    			
    			// Make the object
    			FBXObject object = new FBXObject();
        		// The name is not trimmed, so 'Vertices :' would keep a trailing space and fail
        		// the exact name matches in getDataFromFBXObjects.
        		object.name = data.substring(0, separator);
        		
        		// Push to the stack
        		pushStack(stack, object);
        		
        		// Build properties off this line
        		if(separator < data.length() - 1) {
        			// Tokens on the same line are read with force set, so they need no leading
        			// comma; for 'Model: "Model::Cube", "Mesh" {' the node gets the tokens
        			// Model::Cube and Mesh, and the trailing brace leaves the parser in
        			// object-list state.
        			return parseFBXObjectProperties(data.substring(separator + 1).trim(), state, stack, topObjects, true, linenumber);
        		} else {
        			// A bare 'Name:' gets no tokens yet; a following line starting with a comma
        			// adds them, and a lone '{' turns the node into a block.
        			return STATE_FBX_PROPERTIES;
        		}
    		}
    		
    	} 
    	
    	// The only other line possibility is a brace
    	else if(data.startsWith("{")) {
    		
    		// Parse whatever follows the brace
    		if(data.length() > 1) {
    			// For '{ Foo: 1' the brace is dropped and 'Foo: 1' is parsed as a node of its own.
    			return parseFBXObjectToStack(data.substring(1).trim(), state, stack, topObjects, linenumber);
    		} else {
    			// A lone '{' expects child lines; the block it opens is whichever node is already
    			// on top of the stack.
    			return STATE_FBX_OBJECT_LIST;
    		}
    	}
    	
    	// Bad
    	SysLog.writeD("parseFBXObjectToStack: Error parsing line [" + linenumber + "],[" + data + "]");
    	return STATE_FBX_ERROR;
    }
    
    /**
     * Decides whether a line ends the current entry. With inProperties false, only a closing brace
     * is accepted and the stack is left as is. With it true, a line starting with a letter or '}'
     * pops the top node into the new top or into topObjects and then parses the rest of the line.
     * Any other line logs and returns the error state.
     */
    private static int checkFBXObjectFinished(String data, int state,
    		ArrayList<FBXObject> stack, ArrayList<FBXObject> topObjects, boolean inProperties, int linenumber)
    {
    	// Check if this is a comment
    	if(data.startsWith(";")) {
    		return state;
    	}
    	
    	// Check if we are not in properties.
    	if(!inProperties) 
    	{
	    	// A brace ends the object listing
	    	if(data.startsWith("}")) {
	        	
	        	// Go back to starting state
	    		if(data.length() > 1) 
	    		{
	    			// Text after the brace belongs to the entry still on top, so '}, 4' adds the
	    			// token 4 to it.
	    			return parseFBXObjectProperties(data.substring(1).trim(), state, stack, topObjects, false, linenumber);
	    		} else {
	    			// No pop: the block stays on top as the pending entry and is closed by the
	    			// next letter or brace line.
	    			return STATE_FBX_PROPERTIES;
	    		}
	    	}
	    	// Bad
	    	SysLog.writeD("checkFBXObjectFinished: Error parsing line [" + linenumber + "],[" + data + "]" + " (should be a closing brace)");
	    	return STATE_FBX_ERROR;
    	}
    	
    	// If we ARE in properties, a letter or a brace marks the end of the current object
    	else {
    		
	    	// A letter means a sibling or a later node is starting, so the pending entry is
	    	// complete.
	    	if(Character.isLetter(data.charAt(0))) {
	    		FBXObject object = getStackTop(stack);
	    		// With an empty stack the line is not consumed and falls through to the error
	    		// below.
	    		if(object != null) 
	    		{
		    		// Pop the stack
		    		popStack(stack);
		    		
		    		// Assign to current top of stack
	        		FBXObject current = getStackTop(stack);
	        		// With nothing below, the popped node is a root.
	        		if(current != null ) {
	        			current.children.add(object);
	        		} else {
	        			topObjects.add(object);
	        		}
	        		
	        		// Check the remainder of the line
	        		if(data.length() > 0) 
	        		{
	        			// Push a new object
	        			return parseFBXObjectToStack(data, state, stack, topObjects, linenumber);
	        		} else {
	        			return STATE_FBX_OBJECT_LIST;
	        		}
	    		}
	    	}
	    	else if(data.startsWith("}")) {
	    		
	    		// For the brace closing a block whose last line was 'C: 1', node C is popped into
	    		// that block here; the block itself is popped by the next letter or brace line, or
	    		// by the final unwind in loadFBX.
	    		FBXObject object = getStackTop(stack);
	    		if(object != null) 
	    		{
		    		// Pop the stack
		    		popStack(stack);
		    		
		    		// Assign to current top of stack
	        		FBXObject current = getStackTop(stack);
	        		if(current != null ) {
	        			current.children.add(object);
	        		} else {
	        			topObjects.add(object);
	        		}
	        		
	        		// Text after the brace goes to the new top entry, as in the non-properties
	        		// branch.
	        		if(data.length() > 1) 
	        		{
		        		// Push data to parent object
		        		return parseFBXObjectProperties(data.substring(1).trim(), state, stack, topObjects, false, linenumber);
	        		} else {
	        			return STATE_FBX_PROPERTIES;
	        		}
	    		}
	    	}
	    	
	    	// Bad
	    	SysLog.writeD("checkFBXObjectFinished: Error parsing line [" + linenumber + "],[" + data + "]");
	    	return STATE_FBX_ERROR;
     	}
    }
    
    /**
     * Reads tokens for the node on top of the stack when force is set or the text starts with a
     * comma; any other text is treated as a '{' line or an end-of-entry line. Tokens are split on
     * commas, double quotes group text, and ';' ends the line. Whitespace after a token, or a '{',
     * ends the token list, and the rest of the text is parsed as node data. Returns properties
     * state unless that rest, a missing closing quote or the fallback decides otherwise.
     */
    private static int parseFBXObjectProperties(String data, int state,
    		ArrayList<FBXObject> stack, ArrayList<FBXObject> topObjects, boolean force, int linenumber)
    {
    	FBXObject object = getStackTop(stack);
    	
    	// Add properties if forced to or if there is a comma
    	if(force || data.startsWith(",")) 
    	{
    		// With an empty stack the tokens are dropped, and properties state is still returned.
    		if(object != null) {
        		
        		// Process the characters
        		int len = data.length();
        		int i = 0;
        		
        		String current = "";
        		// Set after a quoted section so that an empty string written as "" is still stored
        		// as a token.
        		boolean quoted = false;
        		
        		// Check for the initial comma
        		if(data.startsWith(",")) {
        			// In a continuation line such as ',3.0' this one comma is skipped, so no empty
        			// token is stored before 3.0.
        			i++;
        		}
        		
        		// Check the characters
        		while(i < len) 
        		{
        			char c = data.charAt(i++);
        			
        			// Check for whitespace 
        			if(Character.isWhitespace(c)) 
        			{
        				// Skip whitespace before a property
        				if(current.contentEquals("") && !quoted) {
        					// Whitespace before a token is ignored, which lets ', 2' read as the
        					// token 2.
        					continue;
        				}
        				
        				// End the current property
                		object.properties.add(current);
                		current = "";
                		quoted = false;
                		
                		// The rest of the line is parsed as object data
                		String remainder = data.substring(i).trim();
                		// For '"Mesh" {' the space after the quoted token ends it, and the
                		// remaining '{' switches to object-list state; any text after that brace
                		// is parsed as a new node.
                		if(!remainder.contentEquals("")) {
                			if(remainder.startsWith("{")) {
                				if(remainder.length() > 1) {
                					return parseFBXObjectToStack(remainder.substring(1).trim(), state, stack, topObjects, linenumber);
                				} else {
                					return STATE_FBX_OBJECT_LIST;
                				}
                			} else {
                				// Remaining text without a leading brace must itself be a 'Name:'
                				// line; for '1 2' the remainder '2' is rejected, so values in one
                				// token list cannot be separated by spaces alone.
                				return parseFBXObjectToStack(remainder, state, stack, topObjects, linenumber);
                			}
                		}
                		// Nothing follows the whitespace; current was just reset, so the pending
                		// check below adds nothing.
                		break;
        			}
        			
        			// Another object is starting
        			else if(c == '{') {
        				
        				// Add any pending properties
        				if(!current.contentEquals("") || quoted) {
                    		object.properties.add(current);
                    		current = "";
                    		quoted = false;
                		}
        				
        				// Move to the new object state
        				data = data.substring(i).trim();
        				// A '{' inside the text, as in 'Mesh{', ends the tokens and opens the
        				// current node as a block; whatever follows the brace is parsed as a child
        				// node.
        				if(!data.contentEquals("")) {
        					return parseFBXObjectToStack(data, state, stack, topObjects, linenumber);
        				} else {
        					return STATE_FBX_OBJECT_LIST;
        				}
        			}
        			
        			// Ignore comments
        			else if(c == ';') {
        				
        				// Everything after ';' is ignored, but the token collected so far is still
        				// added below.
        				break;
        				
        			}
        			
        			// Check for the comma
        			else if(c == ',') {
        				// A comma adds the current token even if it is empty, so '1,,2' stores 1,
        				// an empty string and 2; a comma at the end of the text adds nothing more,
        				// which lets values continue on the next line.
        				object.properties.add(current);
        				current = "";
        				quoted = false;
        			}
        			
        			// Check for quotes
        			else if(c == '\"') 
        			{
        				// Quoted text, commas and spaces included, is appended to the current
        				// token, so '"a, b"' is one token, and text right after the closing quote
        				// joins it too.
        				boolean endQuotes = false;
        				while(i < len) 
        				{
        					c = data.charAt(i++);
        					if(c == '\"') {
        						endQuotes = true;
        						break;
        					}
        					else if(c == '\\' && i < len - 1) {
        						// The character after a backslash is taken as is, unless it is the
        						// last character of the text; then the backslash itself is kept
        						// and scanning goes on.
        						c = data.charAt(i++);
        						current += c;
        					} else {
        						current += c;
        					}
        				}
        				if(!endQuotes) {
        					SysLog.writeD("parseFBXObjectProperties: Missing end quotes for line [" + linenumber + "],[" + data + "]");
        					// An unterminated quote ends the line with the error state; the node
        					// keeps the tokens added before the quote.
        					return STATE_FBX_ERROR;
        				}
        				
        				// Force an object
        				quoted = true;
        			}
        			else {
        				current += c;
        			}
        		}
        		
        		// Check if there are any pending properties
        		if(!current.contentEquals("") || quoted) {
            		// Adds the last token when the text ends without a trailing comma, such as the
            		// 3 in '1,2,3'.
            		object.properties.add(current);
            		current = "";
            		quoted = false;
        		}
        		
        	}
    	}
    	
    	// Check if the object properties have just finished
    	else {
    		// See if we are on the new object or closing segment
    		if(data.startsWith("{")) {
    			
    			// Push new object data
    			if(data.length() > 1) {
    				// A '{' line opens the pending node as a block, so its later lines become its
    				// children.
    				return parseFBXObjectToStack(data.substring(1).trim(), state, stack, topObjects, linenumber);
    			} else {
    				return STATE_FBX_OBJECT_LIST;
    			}
    			
    		} else {
    			// A line that is neither a comma continuation nor a brace line closes the pending
    			// entry.
    			return checkFBXObjectFinished(data, state, stack, topObjects, true, linenumber);
    		}
    	}
    	
    	// Stay in properties mode
    	return STATE_FBX_PROPERTIES;
    }
    
    /**
     * Walks Objects > Model (second property "Mesh") and reads the first Vertices,
     * PolygonVertexIndex, LayerElementNormal/Normals and LayerElementUV/UV found, plus any Lcl
     * Translation, Rotation and Scaling. It returns null unless all four arrays are found and every
     * polygon has 3 or 4 corners.
     */
    private static Mesh.Data getDataFromFBXObjects(ArrayList<FBXObject> objects)
    {
    	// Each stays null until found; only the first matching node fills an array, and the four
    	// arrays decide whether a mesh is built.
    	float[] verts = null;
        byte[] normals = null;
    	float[] textureCoords = null;
    	int[] indices = null;
    	Vector3 translation = null;
    	Vector3 rotation = null;
    	Vector3 scale = null;
    	
    	// Find the Objects
    	SysLog.writeD("Construct mesh data from FBX");
    	// Only root nodes named Objects, compared ignoring case, are searched; other roots are
    	// only logged.
    	for(FBXObject object : objects)
        {
    		if(object != null) {
        		SysLog.writeD("Checking object [" + object.name + "]");
        	}
    		
        	if(object != null && object.name != null && object.name.toLowerCase(Locale.ENGLISH).contentEquals("objects")) 
        	{
        		SysLog.writeD("Found Objects, checking children");
        		for(FBXObject modelObject : object.children) 
        		{
        			if(modelObject != null) {
                		SysLog.writeD("Checking Objects model [" + modelObject.name + "]");
                	}
        			
        			// Find the Object model
        			if(modelObject != null && modelObject.name != null && modelObject.name.toLowerCase(Locale.ENGLISH).contentEquals("model")) 
        			{
        				SysLog.writeD("Model has [" + modelObject.properties.size() + "] properties");
        				
        				// Is the mesh
        				if(modelObject.properties.size() > 1) 
        				{
        					// For the header 'Model: "Model::Cube", "Mesh"' the second token is
        					// Mesh; models with any other second token are skipped.
        					String modelType = modelObject.properties.get(1);
        					SysLog.writeD("Second property is [" + modelType + "] (first is [" + modelObject.properties.get(0) + "])");
        					if(modelType != null && modelType.toLowerCase(Locale.ENGLISH).contentEquals("mesh")) 
        					{
        						SysLog.writeD("Found a mesh, checking children");
        						
        						for(FBXObject meshProperty : modelObject.children)
        						{
        							if(meshProperty != null) {
        	                    		SysLog.writeD("Checking mesh property [" + meshProperty.name + "]");
        	                    	}
        							
        							if(meshProperty != null && meshProperty.name != null) 
        							{
        								
        								// Check the properties for the object's rotation, scale and position
        								if((translation == null || rotation == null || scale == null) && meshProperty.name.toLowerCase(Locale.ENGLISH).startsWith("properties")) 
        								{
        									// Names are matched by prefix, so a node named
        									// Properties followed by digits also qualifies; this
        									// block is skipped only when translation, rotation and
        									// scale are all set.
        									SysLog.writeD("Checking [" + meshProperty.name + "] children");
        									for(FBXObject property : meshProperty.children) {
        										
        										// Find currently processing property
        										if(property != null && property.name != null && property.name.toLowerCase(Locale.ENGLISH).contentEquals("property")) {
        											
        											// Get the property name
        											if(property.properties.size() > 5) {
        												// Each entry needs at least six tokens: token 0 is
        												// the name and tokens 3 to 5 are x, y and z, so
        												// 'Property: "Lcl Scaling", "a", "b",2,2,2' gives
        												// the scale (2, 2, 2).
        												String name = property.properties.get(0); 
        												SysLog.writeD("Checking property [" + name + "]");
        												
        												// Make the transformation matrix
        												if(name != null && name.toLowerCase(Locale.ENGLISH).contentEquals("lcl translation")) 
        												{
        													try {
        														float x = Float.parseFloat(property.properties.get(3));
            													float y = Float.parseFloat(property.properties.get(4));
            													float z = Float.parseFloat(property.properties.get(5));
            													
                												translation = new Vector3(x, y, z);
                												SysLog.writeD("Got translation " + translation.toString());
        													}
        													catch (Exception e) {
        														// A token that is not a number leaves this transform
        														// unset, so a later matching entry can still supply
        														// it.
        														translation = null;
        														SysLog.writeD("Null translation [" + property.properties.get(3) + ", " + 
        																property.properties.get(4) + ", " + property.properties.get(5) + "]");
        													}
        													
        												}
        												else if(name != null && name.toLowerCase(Locale.ENGLISH).contentEquals("lcl rotation")) 
        												{
        													try {
        														float x = Float.parseFloat(property.properties.get(3));
            													float y = Float.parseFloat(property.properties.get(4));
            													float z = Float.parseFloat(property.properties.get(5));
                												rotation = new Vector3(x, y, z);
                												SysLog.writeD("Got rotation " + rotation.toString());
        													}
        													catch (Exception e) {
        														rotation = null;
        														SysLog.writeD("Null rotation [" + property.properties.get(3) + ", " + 
        																property.properties.get(4) + ", " + property.properties.get(5) + "]");
        													}
        												}
        												else if(name != null && name.toLowerCase(Locale.ENGLISH).contentEquals("lcl scaling")) 
        												{
        													try {
        														float x = Float.parseFloat(property.properties.get(3));
            													float y = Float.parseFloat(property.properties.get(4));
            													float z = Float.parseFloat(property.properties.get(5));
                												scale = new Vector3(x, y, z);
                												SysLog.writeD("Got scale " + scale.toString());
        													}
        													catch (Exception e) {
        														scale = null;
        														SysLog.writeD("Null scale [" + property.properties.get(3) + ", " + 
        																property.properties.get(4) + ", " + property.properties.get(5) + "]");
        													}
        												}
   												
        											}
        											
        										}
        									}
        									
        								}
        								
        								
        								// Each token becomes one float in file order, so vertex n
        								// has x, y and z at 3n to 3n+2; a token that is not a
        								// number becomes 0.
        								if(verts == null && meshProperty.name.toLowerCase(Locale.ENGLISH).contentEquals("vertices")) 
        								{
        									
        									SysLog.writeD("Entering [" + meshProperty.properties.size() + "] vertices");
        									verts = new float[meshProperty.properties.size()];
        									for(int k = 0; k < meshProperty.properties.size(); k++) {
        										String var = meshProperty.properties.get(k);
        										try {
        											verts[k] = Float.parseFloat(var);
        										}
        										catch(Exception e) {
        											verts[k] = 0.0f;
        										}
        									}
        								}
        								else if(indices == null && meshProperty.name.toLowerCase(Locale.ENGLISH).contentEquals("polygonvertexindex")) 
        								{
        									SysLog.writeD("Entering [" + meshProperty.properties.size() + "] indices");
        									// Indices keep their sign; a negative value marks the
        									// last corner of a polygon and is decoded later.
        									indices = new int[meshProperty.properties.size()];
        									for(int k = 0; k < meshProperty.properties.size(); k++) {
        										String var = meshProperty.properties.get(k);
        										try {
        											indices[k] = Integer.parseInt(var);
        										}
        										catch(Exception e) {
        											indices[k] = 0;
        										}
        									}
        								}
        								else if(normals == null && meshProperty.name.toLowerCase(Locale.ENGLISH).contentEquals("layerelementnormal")) 
        								{
        									SysLog.writeD("Checking normals children");
        									for(FBXObject normalProperty : meshProperty.children)
        									{
        										if(normalProperty != null) {
                                    				SysLog.writeD("Checking normals child [" + normalProperty.name + "]");
                                    			}
        										
        										if(normalProperty != null && normalProperty.name != null && normalProperty.name.toLowerCase(Locale.ENGLISH).contentEquals("normals")) 
        										{
        											SysLog.writeD("Entering [" + normalProperty.properties.size() + "] normals");
        											// Each component is packed into a signed byte by
        											// scaling by 127 and truncating toward zero, so 1.0
        											// becomes 127, -1.0 becomes -127 and 0.5 becomes 63.
        											normals = new byte[normalProperty.properties.size()];
        			    							for(int k = 0; k < normalProperty.properties.size(); k++) {
        			    								String var = normalProperty.properties.get(k);
        			    								try {
        			    									normals[k] = (byte)(Float.parseFloat(var) * 127.0f);
        			    								}
        			    								catch(Exception e) {
        			    									normals[k] = 0;
        			    								}
        			    							}
        			    							// Only the first Normals child of this layer is
        			    							// read.
        			    							break;
        										}
        									}
        								}
        								else if(textureCoords == null && meshProperty.name.toLowerCase(Locale.ENGLISH).contentEquals("layerelementuv")) {
        									SysLog.writeD("Checking UV children");
        									for(FBXObject normalProperty : meshProperty.children)
        									{
        										if(normalProperty != null) {
                                    				SysLog.writeD("Checking UV child [" + normalProperty.name + "]");
                                    			}
        										
        										// The null check keeps the first UV child when a
        										// layer holds several.
        										if(normalProperty != null && normalProperty.name != null && textureCoords == null && normalProperty.name.toLowerCase(Locale.ENGLISH).contentEquals("uv")) 
        										{
        											SysLog.writeD("Entering [" + normalProperty.properties.size() + "] tex coords");
        											// Stored as read; the polygon pass below takes
        											// corner k's pair from positions 2k and 2k+1.
        											textureCoords = new float[normalProperty.properties.size()];
                									for(int k = 0; k < normalProperty.properties.size(); k++) {
                										String var = normalProperty.properties.get(k);
                										try {
                											textureCoords[k] = Float.parseFloat(var);
                										}
                										catch(Exception e) {
                											textureCoords[k] = 0.0f;
                										}
                									}
        										}
        									}
        								}
        								
        							}
        						}
        					}
        				}
        			}
        			
        			// Stops scanning models once all four arrays are set; the check after this
        			// loop stops the scan of roots the same way.
        			if(verts != null && normals != null &&
        					textureCoords != null && indices != null)
        			{
        				break;
        			}
        		}
        	}
        	
        	// Check if we've found all the data
        	if(verts != null && normals != null &&
        			textureCoords != null && indices != null)
			{
				break;
			}
        }
        
        // Process the mesh, according to it's descriptor if any
        Mesh.Data data = null;
        // Transforms are applied in the order scale, rotation, translation, each to every complete
        // x, y, z triple.
        if(verts != null && normals != null &&
    			textureCoords != null && indices != null)
        {
        	SysLog.writeD("Found all fields, creating new mesh data!");
        	
        	// Perform the scale first
        	if(scale != null) {
        		for(int i = 0; i < verts.length; i += 3) {
        			// Skips a trailing partial triple when the float count is not a multiple of
        			// three.
        			if(i < verts.length - 2) {
        				verts[i] *= scale.x;
        				verts[i + 1] *= scale.y;
        				verts[i + 2] *= scale.z;
        			}
        		}
        	}
        	
        	// Rotate the mesh
        	if(rotation != null) 
        	{
        		// Rotate each vertex
        		for(int i = 0; i < verts.length; i += 3) {
        			if(i < verts.length - 2) {
        				
        				// Grab the vertex
        				Vector3 vert = new Vector3(verts[i], verts[i + 1], verts[i + 2]);
        				// The normal is read from the same array position as the vertex, so it is
        				// rotated only when normals has a full triple there; dividing by 127
        				// brings the bytes back to the -1 to 1 range.
        				Vector3 normal = null;
        				if(i < normals.length - 2) {
        					normal = new Vector3(normals[i], normals[i + 1], normals[i + 2]);
        					normal.x /= 127.0f;
        					normal.y /= 127.0f;
        					normal.z /= 127.0f;
        				}
        				
        				// perform the rotations
        				Matrix4 m = new Matrix4();
        				// Rotates about X by rotation.x, then Y by rotation.y, then Z by
        				// rotation.z; the matrix is reused, so it is reset to identity before each
        				// createRotation call.
        				for(int j = 0; j < 3; j++) {
        					m.setIdentity();
        					
        					if(j == 0) {
	        					// Pitch
	        					m.createRotation(rotation.x, 1.0f, 0.0f, 0.0f);
        					} else if(j == 1) {
        						// Yaw
	        					m.createRotation(rotation.y, 0.0f, 1.0f, 0.0f);
        					} else {
        						// Roll
	        					m.createRotation(rotation.z, 0.0f, 0.0f, 1.0f);
        					}
        					
        					// Rotate the vector
        					Matrix4.vectorMultiply(vert, vert, m);
        					
        					// Rotate the normal if it exists
        					if(normal != null) {
        						Matrix4.vectorMultiply(normal, normal, m);
        					}
        				}
        				
        				// Set the vertex
        				verts[i] = vert.x;
        				verts[i + 1] = vert.y;
        				verts[i + 2] = vert.z;
        				
        				// Set the normal if it exists
        				if(normal != null) {
        					// Rotated normals are packed again with the same scale of 127 used
        					// when reading.
        					normals[i] = (byte)(normal.x * 127.0f);
        					normals[i + 1] = (byte)(normal.y * 127.0f);
        					normals[i + 2] = (byte)(normal.z * 127.0f);
        				}
        			}
        		}
        	}
        	
        	// Translate it
        	if(translation != null) {
        		for(int i = 0; i < verts.length; i += 3) {
        			if(i < verts.length - 2) {
        				verts[i] += translation.x;
        				verts[i + 1] += translation.y;
        				verts[i + 2] += translation.z;
        			}
        		}
        	}
        	
        	// Get all polygon coordinates
        	float[] newTexCoords = new float[verts.length / 3 * 2];
        	// Collects triangle corners as plain vertex numbers: three entries for a triangle, six
        	// for a quad.
        	ArrayList<Integer> indicesList = new ArrayList<Integer>();
        	// Position in indices where the current polygon starts.
        	int lastEndIndex = 0;
        	// Indices after the last negative value never close a polygon and are left out.
        	for(int i = 0; i < indices.length; i++) {
        		
        		// Check if it's negative (end of a polygon)
        		if(indices[i] < 0) {
        			
        			// For indices 0, 1, 2, -4 the polygon ends at i = 3 with lastEndIndex 0, so
        			// vertexCount is 4; since -4 decodes to 3, the quad becomes the triangles (0,
        			// 1, 2) and (2, 3, 0).
        			int vertexCount = i - lastEndIndex + 1;
        			
        			if(vertexCount < 3){
        				// A polygon with fewer than three corners makes the whole result null, not
        				// just this polygon.
        				return null;
        			}
        			else if(vertexCount == 3){
        				
            			// Add the triangle
    					indicesList.add(vertexIndex(indices[i - vertexCount + 1]));
    					indicesList.add(vertexIndex(indices[i - vertexCount + 2]));
    					indicesList.add(vertexIndex(indices[i - vertexCount + 3]));
        			
        			}
        			// Quad, with tex coords
        			else if(vertexCount == 4) {
        				
        				// Add the first triangle
        				indicesList.add(vertexIndex(indices[i - vertexCount + 1]));
        				indicesList.add(vertexIndex(indices[i - vertexCount + 2]));
        				indicesList.add(vertexIndex(indices[i - vertexCount + 3]));
        				
        				// Add the second triangle
        				indicesList.add(vertexIndex(indices[i - vertexCount + 3]));
        				indicesList.add(vertexIndex(indices[i - vertexCount + 4]));
        				indicesList.add(vertexIndex(indices[i - vertexCount + 1]));
        			
        			} 
        			else {
        				SysLog.writeD("Found polygon with [" + vertexCount + "]!");
        				// A polygon with five or more corners is not split; the whole mesh is
        				// rejected.
        				return null;
        			}
        			
        			// Each corner's UV is stored at its vertex's index, one pair per vertex.
        			for(int k = lastEndIndex; k <= i; k++) {
        				// For corner k = 5 pointing at vertex 2, the pair at textureCoords[10] and
        				// [11] goes to newTexCoords[4] and [5]; a vertex shared by corners with
        				// different UVs keeps the last pair. Every vertex number must be below
        				// verts.length / 3, and textureCoords must hold two values for each corner
        				// up to i.
        				int vertex = vertexIndex(indices[k]);
        				newTexCoords[vertex * 2] = textureCoords[k * 2];
        				newTexCoords[vertex * 2 + 1] = textureCoords[k * 2 + 1];
        			}
        			
        			// Move to the next one
        			lastEndIndex = i + 1;
        		}
        		
        	}
        	
        	// Build the arrays
        	short[] newIndices = new short[indicesList.size()];
        	// Each int is narrowed to a short and keeps only its low 16 bits, so vertex numbers
        	// above 32767 do not survive as written.
        	for(int i = 0; i < newIndices.length; i++) {
        		newIndices[i] = (short)((int)indicesList.get(i));
        	}
        	
        	// Build the new data with the found components
        	data = new Mesh.Data(verts, normals, null,  
        			null, null, newTexCoords,
        			null, newIndices, 1);
        	
        }
        
    	return data;
    }
    
   
    /**
     * A node of the parsed tree: the text before its colon, the tokens read for it in order, and
     * the nodes popped into it while it sat below them on the stack.
     */
    private static class FBXObject 
    {
    	public String name = "";
    	public ArrayList<String> properties = new ArrayList<String>();
    	public ArrayList<FBXObject> children = new ArrayList<FBXObject>();
    	
    	public FBXObject() {}
    	
    	/**
    	 * Logs this node and its subtree one node per log line, indented one tab per depth level,
    	 * with each token in brackets.
    	 */
    	public void print(int depth) {
    		String str = "";
    		for(int i = 0; i < depth; i++) {
    			str += "\t";
    		}
    		
    		str += "FBX [" + name + "]";
    		
    		str += " P ";
    		for(int i = 0; i < properties.size(); i++) {
    			str += "[" + properties.get(i) + "] ";
    		}
    		
    		SysLog.writeD(str);
    		
    		for(int i = 0; i < children.size(); i++) {
    			children.get(i).print(depth + 1);
    		}
    	}
    }
    
    /**
     * FBX marks a polygon's last corner by storing its index i as -(i+1).
     */
    private static int vertexIndex(int index) {
    	// A last corner at vertex 2 is stored as -3, and ~(-3) gives 2; values that are not
    	// negative pass through unchanged.
    	return index < 0 ? ~index : index;
    }
    
    /**
     * Returns the most recently pushed node, or null for an empty stack; callers use the null to
     * tell that a popped node is a root.
     */
    private static FBXObject getStackTop(ArrayList<FBXObject> stack)
	{
		if(stack.size() > 0) {
			
			// Process the top
			return stack.get(stack.size() - 1);
		}
		return null;
	}
    
    private static void pushStack(ArrayList<FBXObject> stack, FBXObject obj)
    {
    	stack.add(obj);
    }
    
    /**
     * Popping an empty stack does nothing, so callers can pop without checking first.
     */
    private static void popStack(ArrayList<FBXObject> stack) {
		if(stack.size() > 0) {
			// Process the top
			stack.remove(stack.size() - 1);
		}
	}
}

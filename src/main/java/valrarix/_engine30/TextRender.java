/*
 * Lays out and draws a string as one textured quad per character, taking each glyph from a font
 * texture arranged as a 16 by 16 grid of cells. Widths per character code come from a raw resource
 * when the object is built. Each setter that changes layout re-runs setText, which cleans the
 * string and calls calculateStringDimensions. That method can insert line breaks to wrap the text,
 * or cut it off at the height limit, and it records each line's width. The render methods then
 * walk the laid-out character array, using those line widths for alignment and sending
 * per-character offset, scale and UV uniforms before each draw.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class TextRender {
	private static final int CHAR_TAB = 9;
	private static final int CHAR_CARRIAGERETURN = 13;
	private static final int CHAR_NEWLINE = 10;
	private static final int CHAR_SPACE = 32;
	/**
	 * One cell of the 16 by 16 glyph grid in texture coordinates; ONE_32ND is half a cell.
	 */
	private static final float ONE_16TH = 0.0625f;
	private static final float ONE_32ND = 0.03125f;
	
	protected String meshName = "mesh_character";
	protected String shaderName = "type";
	protected String texName = "enginefont";
	
	private int _animCurrentFrame = 0;
	/**
	 * Width of each character code, in units of one grid cell width, indexed directly by the char
	 * value.
	 */
	private final float[] _charWidthList = new float[256];
	private String _text = "Text goes here...";
	/**
	 * Laid-out text: wrapping may insert breaks here or cut it short, so it can differ from _text.
	 */
	protected char[] _textArray = _text.toCharArray();
	/**
	 * One entry per drawn line, each excluding the letter padding after the line's last glyph.
	 */
	private ArrayList<Float> _textLineWidths = new ArrayList<Float>();
	private float _textWidth;
	private float _textHeight;
	private float _textPadding = 0f;
	private float _lineSpacing = 0f;
	
	protected Vector4 color = new Vector4(1f, 1f, 1f, 1f);
	private Vector3 scale = new Vector3(1f, 1f, 1f);
	
	/**
	 * A limit of zero or less turns that limit off; wrapping runs only while at least one limit is
	 * positive.
	 */
	private float _maxTextWidth = 0f;
	private float _maxTextHeight = 0f;
	
	public TextRender(String textString, String fontTexAndWidthName, float fontImageWidth, float maxTextWidth, float maxTextHeight, Context context) {
		// If the width table cannot be read, every code gets the same fallback width so layout
		// still works.
		boolean bSuccess = readFontWidths(fontTexAndWidthName, fontImageWidth, context);
		if(!bSuccess) {
			SysLog.writeD("ERROR: Failed to read font widths!");
			for(int i = 0; i < _charWidthList.length; i++) {
				_charWidthList[i] = 0.94117647058823529411764705882353f;
			}
		}
		// The limits are set before setText so the first layout already wraps and truncates.
		_maxTextWidth = maxTextWidth;
		_maxTextHeight = maxTextHeight;
		setText(textString);
		texName = fontTexAndWidthName;
	}
	
	/**
	 * Both limits stay at zero here, so the text is never wrapped or cut.
	 */
	public TextRender(String textString, String fontTexAndWidthName, float fontImageWidth, Context context) {
		boolean bSuccess = readFontWidths(fontTexAndWidthName, fontImageWidth, context);
		if(!bSuccess) {
			SysLog.writeD("ERROR: Failed to read font widths!");
			for(int i = 0; i < _charWidthList.length; i++) {
				_charWidthList[i] = 0.94117647058823529411764705882353f;
			}
		}
		setText(textString);
		texName = fontTexAndWidthName;
	}
	
	/**
	 * render only looks the mesh, programs and texture up by name, so they are created here; both
	 * the plain and the alpha typewriter programs are built whichever shaderName is chosen.
	 */
	public void precache(RenderManager renderManager) {
		renderManager.meshManager.createMeshFromFile(meshName);
		renderManager.shaderManager.createProgram("type", "typewriter_vs", "typewriter_ps");
		renderManager.shaderManager.createProgram("type_a", "typewriter_vs", "typewriter_alpha_ps");
		renderManager.texManager.loadTextureFromPath(texName);
	}
	
	public void setShaderName(String name) {
		shaderName = name;
	}
	
	/**
	 * Characters above 0xFF become spaces, because the atlas and width table only cover 256
	 * entries. A Windows line end counts as one line break.
	 */
	public void setText(String textString) {
		_text = textString;
		_textArray = textString.replace("\r\n", "\n").toCharArray();
		for(int i = 0; i < _textArray.length; i++) {
			if(_textArray[i] < 0x00 || _textArray[i] > 0xFF) {
				_textArray[i] = ' ';
			}
		}
		calculateStringDimensions();
	}
	
	public String getText() {
		// Returns the string as given, without wrap breaks or space substitutions.
		return new String(_text);
	}
	
	// Layout changes start again from the string as given, since wrapping rewrote _textArray.
	public void setScale(float x, float y, float z) {
		scale.set(x, y, z);
		setText(_text);
	}
	
	public void setSpacing(float letterSpacing, float lineSpacing) {
		_textPadding = letterSpacing;
		_lineSpacing = lineSpacing;
		setText(_text);
	}
	
	public void setColor(float r, float g, float b, float a) {
		color.set(r, g, b, a);
	}
	
	public void setColor(Vector4 aColor) {
		color.set(aColor);
	}
	
	public void setMaxTextWidth(float maxTextWidth) {
		_maxTextWidth = maxTextWidth;
		setText(_text);
	}
	
	public void setMaxTextHeight(float maxTextHeight) {
		_maxTextHeight = maxTextHeight;
		setText(_text);
	}
	
	private boolean readFontWidths(String fontWidthFilename, float texWidth, Context context) {
		Resources resources = context.getResources();
		// An identifier of 0 means no raw resource has that name, which returns false below.
		int resourceID = resources.getIdentifier(fontWidthFilename, "raw", context.getPackageName());
		
		try {
			if(resourceID != 0) {
				InputStream is = resources.openRawResource(resourceID);
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				is.close();
				String fileContents = new String(buffer);
				// Each line of the form "code=width" sets one entry; lines without '=' are
				// skipped.
				String[] fileLines = fileContents.toLowerCase(Locale.ENGLISH).split("\n");
				for(String line : fileLines) {
					line = line.trim();
					if(line.contains("=")) {
						String[] segs = line.split("=");
						int index = Integer.parseInt(segs[0]);
						// Pixel width plus half a pixel, divided by the pixels in one cell; with a
						// 256-pixel texture a cell is 16 pixels, so a width of 11 becomes 11.5 /
						// 16 = 0.71875.
						float charWidth = Float.parseFloat(segs[1]) + 0.5f;
						_charWidthList[index] = charWidth / (ONE_16TH * texWidth);
					}
				}
				return true;
			}
			else {
				return false;
			}
		}
		catch(Exception ex) {
			// A failed parse or read returns false, and the constructor then overwrites the whole
			// table with the fallback width.
			ex.printStackTrace();
		}
		return false;
	}
	
	public void render(RenderManager renderManager, Vector3 systemOrigin, boolean centered) {
		render(renderManager, systemOrigin.x, systemOrigin.y, systemOrigin.z, null, centered, Paint.Align.LEFT);
	}
	
	public void render(RenderManager renderManager, float originX, float originY, float originZ, boolean centered) {
		render(renderManager, originX, originY, originZ, null, centered, Paint.Align.LEFT);
	}
	
	public void render(RenderManager renderManager, float originX, float originY, float originZ, Vector4 angles, boolean centered) {
		render(renderManager, originX, originY, originZ, angles, centered, Paint.Align.LEFT);
	}
	
	public void render(RenderManager renderManager, Vector3 systemOrigin, boolean centered, Paint.Align align) {
		render(renderManager, systemOrigin.x, systemOrigin.y, systemOrigin.z, null, centered, align);
	}
	
	public void render(RenderManager renderManager, float originX, float originY, float originZ, boolean centered, Paint.Align align) {
		render(renderManager, originX, originY, originZ, null, centered, align);
	}
	
	/**
	 * Draws each glyph at an offset from the origin, using X for advance and negative Z for each
	 * new line; centered shifts the whole block, while align shifts each line inside the block.
	 */
	public void render(RenderManager renderManager, float originX, float originY, float originZ, Vector4 angles, boolean centered, Paint.Align align) {
		//Setup
		Mesh mesh = renderManager.meshManager.getMeshByName(meshName);
		ShaderProgram shader = renderManager.shaderManager.getProgram(shaderName);
		renderManager.bind(shader);
		shader.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		renderManager.texManager.bindTextureID(texName);
		
		//Initialize the matrices
		if(angles == null) {
			renderManager.matModelIdentity();
		}
		else {
			// angles.a is passed as the rotation amount and x, y, z as the axis; the translation
			// is applied after it.
			renderManager.matModelCreateRotation(angles.a, angles.x, angles.y, angles.z);
		}
		renderManager.matModelTranslate(originX, originY, originZ);
		renderManager.bindTransforms();
		
		//Setup mesh with the start offset for the given animation frame
		mesh.renderFrame_setup(shader, _animCurrentFrame, -1, 0f);
		renderAdditionsGeneral(renderManager, shader);
		
		//Calculate the offset if the text is going to be centered
		float startPosX = 0f;
		if(centered) {
			// With a text width of 10, drawing starts at -5, so the block is centred on the
			// origin.
			startPosX = stringWidth() * -0.5f;
		}
		
		//Get the first offset
		int currentLine = 0;
		float posOffsetX = startPosX;
		if(_textLineWidths.size() > currentLine) {
			// For a block width of 10 and a line width of 6, CENTER adds 2 and RIGHT adds 4; LEFT
			// falls through and adds nothing.
			switch(align) {
			case CENTER:
				posOffsetX += (stringWidth() - _textLineWidths.get(currentLine)) * 0.5f;
				break;
			case RIGHT:
				posOffsetX += (stringWidth() - _textLineWidths.get(currentLine));
				break;
			}
		}
		
		//Text loop
		float posOffsetZ = 0f;
		// Each break moves down by one glyph height plus lineSpacing times that height, matching
		// the height used in stringHeight.
		final float lineSpacingZ = scale.z + (_lineSpacing * scale.z);
		final float textPaddingScaled = _textPadding * scale.x;
		for(int i = 0; i < _textArray.length; i++) {
			int charIndex = _textArray[i];
			// A carriage return counts as a break too; the same test is used when layout counts
			// lines, so the line indexes stay in step.
			if(charIndex == CHAR_NEWLINE || charIndex == CHAR_CARRIAGERETURN) {
				currentLine++;
				
				posOffsetX = startPosX;
				if(_textLineWidths.size() > currentLine) {
					switch(align) {
					case CENTER:
						posOffsetX += (stringWidth() - _textLineWidths.get(currentLine)) * 0.5f;
						break;
					case RIGHT:
						posOffsetX += (stringWidth() - _textLineWidths.get(currentLine));
						break;
					}
				}
				
				posOffsetZ -= lineSpacingZ;
				continue;
			}
			
			//Get the width of this character for scaling
			float charWidth = _charWidthList[charIndex];
			final float charWidthScaled = charWidth * scale.x;
			
			//Update the offsets in the vertex shader
			shader.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_TRANSLATION, posOffsetX, 0.0f, posOffsetZ);
			shader.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_SCALE, charWidthScaled, 0.0f, scale.z);
			
			//Pass in the uv offsets
			float uOffset = (charIndex % 16) * ONE_16TH;
			float vOffset = (charIndex / 16) * ONE_16TH;
			// The third component carries the unscaled width in cell units, not a coordinate.
			shader.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_OFFSET, ONE_32ND + uOffset, ONE_32ND + vOffset, charWidth);
			
			//Derived classes may have additional rendering for each character
			renderAdditionsCharacter(renderManager, shader, charIndex, i);
			
			//Render this mesh
			mesh.renderFrame_render();
			
			//Offset to the next character
			posOffsetX += charWidthScaled + textPaddingScaled;
		}
		// Ends the mesh frame started by renderFrame_setup.
		mesh.renderFrame_clear();
	}
	
	/**
	 * Hook run once per draw after the mesh setup; the base version only sends the tint colour, so
	 * an override that replaces it must set the colour itself.
	 */
	protected void renderAdditionsGeneral(RenderManager renderManager, ShaderProgram shader) {
		shader.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, color);
	}
	
	/**
	 * charIndex is the character code, and textArrayIndex is its position in the laid-out array,
	 * which counts inserted breaks.
	 */
	protected void renderAdditionsCharacter(RenderManager renderManager, ShaderProgram shader, int charIndex, int textArrayIndex) {
		//Derived classes may implement to do per-character rendering
	}
	
	/**
	 * Measures the text and, when a limit is set, rewrites _textArray with wrap breaks and height
	 * truncation; stringWidth and stringHeight read its results.
	 */
	private void calculateStringDimensions() {		
		final float textPaddingScaled = _textPadding * scale.x;
		float highestCharOffset = 0f;
		float charOffset = 0f;
		int numLines = 1;
		_textLineWidths.clear();
		
		if(_maxTextWidth > 0f || _maxTextHeight > 0f) {				
			// A list copy allows inserting breaks and removing characters during the scan.
			ArrayList<Character> textArray = new ArrayList<Character>();
			for(int i = 0; i < _textArray.length; i++) {
				textArray.add(_textArray[i]);
			}
			
			for(int i = 0; i < textArray.size(); i++) {
				int charIndex = textArray.get(i);
				
				if(charIndex == CHAR_NEWLINE || charIndex == CHAR_CARRIAGERETURN) {
					if(_maxTextHeight > 0f) {
						// Height if one more line were added; with scale.z 1 and lineSpacing 0.5,
						// a third line needs 4.5, so a limit of 4 cuts the text at this break.
						final float textHeight = ((float)(numLines + 1) * scale.z) + ((float)(numLines + 1) * (_lineSpacing * scale.z));
						if(textHeight > _maxTextHeight) {
							while(textArray.size() > i) {
								textArray.remove(i);
							}
							break;
						}
					}
					
					// The padding was added after the last glyph, so it is taken off the stored
					// width.
					_textLineWidths.add(charOffset - textPaddingScaled);
					charOffset = 0f;
					numLines++;
				}
				else {
					final float charWidthScaled = _charWidthList[charIndex] * scale.x;
					
					//Check if we need to wordwrap; a glyph wider than the limit still takes a line of its own
					if(_maxTextWidth > 0f && charOffset > 0f && (charOffset + charWidthScaled) > _maxTextWidth) {
						//Store the current char offset and index in case we fail to find any whitespace on this line
						int whitespaceIndex = -1;
						// Starts from the current line width; the search below takes off each
						// character back to the break point.
						float adjustedCharOffset = charOffset;
						
						//Search back along this line for whitespace to break at
						for(int j = (i - 1); j >= 0; j--) {	
							int testCharIndex = textArray.get(j);
							if(testCharIndex == CHAR_SPACE || testCharIndex == CHAR_TAB) {
								// Takes off the space itself as well, leaving the width of the
								// text before the space.
								adjustedCharOffset -= (_charWidthList[testCharIndex] * scale.x) + textPaddingScaled;
								whitespaceIndex = j;
								break;
							}
							if(testCharIndex == CHAR_NEWLINE || testCharIndex == CHAR_CARRIAGERETURN) {
								break;
							}
							// The characters after the space move to the next line, so their width
							// comes off this one.
							adjustedCharOffset -= (_charWidthList[testCharIndex] * scale.x) + textPaddingScaled;
						}
						if(whitespaceIndex > -1) {
							// The space is removed and the break is inserted at its index, so the
							// scan goes on from the first character of the moved word; with no
							// space, the break goes before the current character, which is
							// measured again on the new line.
							i = whitespaceIndex;
							textArray.remove(whitespaceIndex);
							charOffset = adjustedCharOffset;
						}
						

						if(_maxTextHeight > 0f) {
							final float textHeight = ((float)(numLines + 1) * scale.z) + ((float)(numLines + 1) * (_lineSpacing * scale.z));
							if(textHeight > _maxTextHeight) {
								while(textArray.size() > i) {
									textArray.remove(i);
								}
								break;
							}
						}
						
						//Now we insert the new line
						textArray.add(i, '\n');
						
						// Stores the width of the line just ended, less its trailing padding,
						// before the new line starts at zero.
						_textLineWidths.add(charOffset - textPaddingScaled);
						charOffset = 0f;
						numLines++;
					}
					else {
						charOffset += charWidthScaled + textPaddingScaled;
					}
				}
				
				if(charOffset > highestCharOffset) {
					highestCharOffset = charOffset;
				}
			}
			
			// Records the last line, which has no break after it.
			_textLineWidths.add(charOffset - textPaddingScaled);
			
			//Rebuild the _textArray
			_textArray = new char[textArray.size()];
			// Copies the wrapped and truncated list back so render draws exactly what was
			// measured.
			for(int i = 0; i < _textArray.length; i++) {
				_textArray[i] = textArray.get(i);
			}
		}
		else {
			//If we don't need to wordwrap, this is easy
			for(int i = 0; i < _textArray.length; i++) {
				int charIndex = _textArray[i];
				
				if(charIndex == CHAR_NEWLINE || charIndex == CHAR_CARRIAGERETURN) {
					_textLineWidths.add(charOffset - textPaddingScaled);
					charOffset = 0f;
					numLines++;
				}
				else {
					final float charWidthScaled = _charWidthList[charIndex] * scale.x;				
					charOffset += charWidthScaled + textPaddingScaled;
				}
				
				if(charOffset > highestCharOffset) {
					highestCharOffset = charOffset;
				}
			}
			
			_textLineWidths.add(charOffset - textPaddingScaled);
		}
		// The widest line, less the padding after its last glyph.
		_textWidth = highestCharOffset - textPaddingScaled;
		// Line count times glyph height times (1 + lineSpacing); with 2 lines, scale.z 1 and
		// lineSpacing 0.5 this gives 3.
		_textHeight = (numLines * scale.z) + (numLines * (_lineSpacing * scale.z));
	}
	
	public float stringWidth() {
		return _textWidth;
	}
	
	public float stringHeight() {
		return _textHeight;
	}
}

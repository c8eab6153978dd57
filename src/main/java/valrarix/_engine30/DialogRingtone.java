package valrarix._engine30;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

/**
 * Lets the user preview a ringtone or SFX from within the application and
 * install it as a ringtone.
 */
public class DialogRingtone extends AlertDialog
{
    public DialogRingtone(Context context, String toneInternalFilename,
                          int toneResourceID, int toneDisplayNameID,
                          int toneSetMessageID)
    {
        super(context);
        
        this.context = context;
        
        internalFileName = toneInternalFilename;
        this.toneResourceID = toneResourceID;
        this.toneDisplayNameID = toneDisplayNameID;
        this.toneSetMessageID = toneSetMessageID;
        
        this.setTitle(toneDisplayNameID);
        LayoutInflater factory = LayoutInflater.from(context);
        // This uses a compile-time layout rather than getIdentifier lookups, so the
        // ringtone_preview_dialog layout must exist in this package's R.
        View view = factory.inflate(R.layout.ringtone_preview_dialog,null);
        this.setView(view);
        this.setCancelable(true);
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // MediaPlayer.create returns null if the resource cannot be prepared, and the handlers
        // below would then throw.
        _mediaPlayer = MediaPlayer.create(context, toneResourceID);
        _mediaPlayer.setLooping(false);
        
        final Button preview_button = (Button)this.findViewById(R.id.ringtone_preview_btn);
        // A preview that plays to its end offers Preview again.
        _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                preview_button.setText(R.string.ringtone_preview);
            }});
        preview_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = (Button)v;
                // The button label always names the next action: Stop while playing, Preview while
                // paused.
                if (_mediaPlayer.isPlaying())
                {
                    b.setText(R.string.ringtone_preview);
                    // Pausing keeps the position, so the next Preview resumes rather than
                    // restarts.
                    _mediaPlayer.pause();
                }
                else
                {
                    b.setText(R.string.ringtone_stop);
                    _mediaPlayer.start();
                }}});
        Button install_button = (Button)this.findViewById(R.id.ringtone_install_btn);
        install_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.installAndSetRingtone(
                    context,internalFileName,toneResourceID,
                    toneDisplayNameID,toneSetMessageID);
            }});
        Button done_button = (Button)this.findViewById(R.id.ringtone_done_btn);
        done_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player is released before dismissing, and is used by no later code in this
                // dialog.
                _mediaPlayer.release();
                DialogRingtone.this.dismiss();
            }});
    }
    
    
    /**
     * If back button pressed, quit the preview dialog.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // The back-button path releases the player just as Done does.
        _mediaPlayer.release();
        this.dismiss();
    }
    
    
    /**
     * However the dialog closes, including a tap outside it, the preview stops and the player is
     * released.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        _mediaPlayer.release();
    }
    
    
    /**
     * The dialog's context
     */
    Context context;
    
    /**
     * The name of the file that the ringtone should be saved as internally.
     */
    String internalFileName;
    
    /**
     * The sound resource to preview.
     */
    int toneResourceID;
    
    /**
     * The string resource of the text to display (ie 'Alien' or 'Laugh').
     */
    int toneDisplayNameID;
    
    /**
     * The title of the ringtone set message.
     * 
     * Example 1: "Ringtone Set To...."
     * Example 2: "Notification Set To..." or 'Alarm Set To..."
     */
    int toneSetMessageID;
    
    /**
     * The media player that handles the playback of the sound
     */
    MediaPlayer _mediaPlayer;
}

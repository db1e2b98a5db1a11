/*
 * Loads a remote avatar for an address through Picasso, cropped to a circle, with a letter tile
 * shown as placeholder meanwhile. The image URL joins the configured endpoint, the MD5 hex digest
 * of the address, the default-avatar value from GravatarConfig and the letter tile size in pixels,
 * so the requested image matches the tile.
 */
package lv.inbox.android.avatar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;

import eu.inbox.mailapp.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.util.AppConf;

public class GravatarAvatarProvider implements AvatarProvider {
    public final Picasso picasso;
    public final Context context;
    public final GravatarConfig config;
    public final LetterTileProvider letterTileProvider;

    public GravatarAvatarProvider(GravatarConfig gravatarConfig, Picasso picasso, Context context, LetterTileProvider letterTileProvider) {
        this.picasso = picasso;
        this.context = context;
        this.config = gravatarConfig;
        this.letterTileProvider = letterTileProvider;
    }

    @Override
    public void loadInto(EmailAddress address, ImageView imageView) {
        // The tile is built first so Picasso can show it while the download is in flight.
        Drawable letterTile = letterTileProvider.getLetterTile(address.getPersonal(), address.getAddress());
        picasso.load(getUri(address.getAddress()))
                .transform(new CropCircleTransformation())
                .placeholder(letterTile)
                .into(imageView);
    }

    /**
     * Produces endpoint + 32 hex characters (16 digest bytes) + "?d=<defaultAvatar>&s=<pixels>".
     */
    public final String getUri(@NonNull String email) {
        return AppConf.get(context).getGravatarEndPoint()
                + md5Hex(email)
                + "?d=" + config.defaultAvatar()
                + "&s=" + context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
    }

    // Two lowercase hex digits per byte, keeping leading zeros.
    public static String hex(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte aArray : array) {
            // Masking with 0xFF undoes sign extension and OR 0x100 forces three digits, e.g. byte
            // 0x0A gives "10a" and then "0a", and byte -1 gives "1ff" and then "ff".
            sb.append(Integer.toHexString((aArray & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }

    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The address is hashed exactly as given, with no trimming or case change, so
            // differently cased input yields a different digest.
            return hex(md.digest(message.getBytes("CP1252")));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {
            return null;
        }
    }

    /**
     * Supplies the value sent as the d= query parameter.
     */
    public interface GravatarConfig {
        String defaultAvatar();
    }
}

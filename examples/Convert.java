import com.cylelia.jimi.Jimi;
import com.cylelia.jimi.JimiException;

import java.awt.Image;

/** Reads the image file named first and writes it to the file named second, typed by its extension. */
public class Convert {
    public static void main(String[] args) {
        try {
            Image image = Jimi.getImage(args[0]);
            Jimi.putImage(image, args[1]);
        } catch (JimiException e) {
            System.out.println(e.getMessage());
        }
    }
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loading step 2: reads the continue offer's texts (pack 4, record 0, a string list) into
 * TwoZeroFourEightSaga.labels.
 */
public final class Intro {

    public Intro() throws IOException {
        Storage.open(4, false);
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(Storage.readRecord(0, true)));
        Storage.close();
        String[] labels = new String[input.readUnsignedShort()];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = input.readUTF();
        }
        TwoZeroFourEightSaga.labels = labels;
    }
}

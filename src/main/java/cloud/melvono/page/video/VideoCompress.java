package cloud.melvono.page.video;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategies;

public class VideoCompress {
    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    public static void compressVideoLow(String srcPath, String destPath, final CompressListener listener) {
        listener.onStart();
        Transcoder.into(destPath)
                .addDataSource(srcPath)
                .setVideoTrackStrategy(DefaultVideoStrategies.for360x480())
                .setListener(new TranscoderListener() {
                    @Override
                    public void onTranscodeProgress(double progress) {
                        listener.onProgress((float) (progress * 100));
                    }

                    @Override
                    public void onTranscodeCompleted(int successCode) {
                        listener.onSuccess();
                    }

                    @Override
                    public void onTranscodeCanceled() {
                        listener.onFail();
                    }

                    @Override
                    public void onTranscodeFailed(Throwable exception) {
                        listener.onFail();
                    }
                }).transcode();
    }
}

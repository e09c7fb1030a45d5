package cloud.melvono.api.callback;

import cloud.melvono.api.entity.AResult;

public interface OnResult {
    void onResult(AResult result);

    void onProgress(int progress);
}

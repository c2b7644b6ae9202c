# Test data for CustomModel: an uploaded custom model that the custom-model API imports and calls.
import numpy as np


def predict(data):
    margin = (data['amount'] - 500) / 500.0
    return {'class': 'yes' if margin > 0 else 'no', 'probability': float(np.clip(0.5 + abs(margin) / 2, 0, 1)),
            'matchingRule': 'amount %s 500' % ('>' if margin > 0 else '<=')}

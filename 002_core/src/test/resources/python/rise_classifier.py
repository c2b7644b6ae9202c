# Test data for PythonModel: a small rule classifier offering the DittoJavaAPI that PythonModel calls through Jep.
# One rule per class, made of the interval of each numeric input and the set of each text input seen with that
# class; an instance takes the class of the nearest rule.
import json

import numpy as np


class RuleSet:
    def __init__(self, rules):
        self.rules = rules


def induce(rows, output_key):
    inputs = [key for key in rows[0] if key != output_key]
    numeric = [key for key in inputs if isinstance(rows[0][key], (int, float))]
    spans = {key: float(np.ptp([row[key] for row in rows])) or 1.0 for key in numeric}
    rules = []
    for label in sorted({row[output_key] for row in rows}):
        covered = [row for row in rows if row[output_key] == label]
        conditions = {}
        for key in inputs:
            values = [row[key] for row in covered]
            if key in spans:
                conditions[key] = {'min': float(np.min(values)), 'max': float(np.max(values)), 'span': spans[key]}
            else:
                conditions[key] = {'values': sorted(set(values))}
        rules.append({'class': label, 'conditions': conditions, 'coverage': len(covered)})
    return rules


def distance(rule, instance):
    total = 0.0
    for key, condition in rule['conditions'].items():
        value = instance.get(key)
        if 'values' in condition:
            total += 0.0 if value in condition['values'] else 1.0
        else:
            total += max(condition['min'] - value, value - condition['max'], 0.0) / condition['span']
    return total


def classify(rules, instance):
    distances = [distance(rule, instance) for rule in rules]
    nearest = int(np.argmin(distances))
    return rules[nearest], distances[nearest], float(np.sum(distances))


def test(rows, rules, output_key):
    assigned = [classify(rules, row)[0]['class'] for row in rows]
    correct = sum(1 for row, label in zip(rows, assigned) if row[output_key] == label)
    return json.dumps({'accuracy': correct / len(rows), 'assigned_classes': assigned})


def describe(rules):
    lines = []
    for rule in rules:
        parts = ['%s in [%g, %g]' % (key, c['min'], c['max']) if 'min' in c else '%s in {%s}' % (key, ', '.join(c['values']))
                 for key, c in sorted(rule['conditions'].items())]
        lines.append('IF %s THEN %s (%d)' % (' AND '.join(parts), rule['class'], rule['coverage']))
    return '\n'.join(lines)


class DittoJavaAPI:
    def training(self, data_json, output_key, testing_size):
        rows = json.loads(data_json)
        split = len(rows) - int(round(len(rows) * testing_size))
        rules = induce(rows[:split], output_key)
        labels = [row[output_key] for row in rows]
        probabilities = {label: labels.count(label) / len(labels) for label in set(labels)}
        return [[json.dumps(rules), RuleSet(rules), describe(rules), json.dumps(probabilities)],
                test(rows[split:], rules, output_key)]

    def testing(self, data_json, rules_json, class_prob_json, output_key):
        return [test(json.loads(data_json), json.loads(rules_json), output_key)]

    def evaluating(self, instance_json, rules_json, class_prob_json):
        rule, nearest, total = classify(json.loads(rules_json), json.loads(instance_json))
        return [json.dumps({'assigned_class': rule['class'], 'nearest_dist': nearest, 'sum_dist': total,
                            'nearest_rule': rule})]


if __name__ == '__main__':
    print('DittoJavaAPI rule classifier loaded')
